/*
 * Renders a 1080x1920 PNG share card from a JSON share request and reports results to the web
 * page. parseRequest checks and trims the JSON fields into a ShareRequest. renderCard then paints
 * a gradient background, fetched artwork or a drawn placeholder, the wrapped title and artist, and
 * a label. It writes the PNG through a temporary file. Artwork is downloaded only under strict
 * scheme, host and port rules and a 5 MiB size cap. postResult passes a string to a JavaScript
 * callback on the main thread.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import io.github.zenritro.songdrop.MainActivity
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class ShareCardRenderer(@JvmField val context: Context, @JvmField val callback: () -> Any?) {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val finished = AtomicBoolean(false)

    /**
     * The result is turned into a quoted JSON string literal. The script calls
     * window.__shareResult only if the page defines it, and it is evaluated directly on the main
     * looper or posted there from any other thread.
     */
    fun postResult(result: String?) {
        val script = "window.__shareResult&&window.__shareResult(${JSONObject.quote(result)})"
        if (Looper.myLooper() == Looper.getMainLooper()) AppUtil.evaluateOnUiThread(script, MainActivity.instance) else mainHandler.post { AppUtil.evaluateOnUiThread(script, MainActivity.instance) }
    }

    companion object {
        /**
         * A blank title or a destination outside the three allowed values throws
         * IllegalArgumentException, and malformed JSON throws from JSONObject. Title and artist
         * are trimmed and then cut to 160 characters. A missing destination defaults to instagram.
         */
        fun parseRequest(raw: String?): ShareRequest {
            val o = JSONObject(raw)
            val title = o.optString("title").trim().take(160)
            if (title.isEmpty()) throw IllegalArgumentException("title_required")
            val destination = o.optString("destination", "instagram")
            if (destination !in setOf("instagram", "instagramStory", "system")) throw IllegalArgumentException("unsupported_destination")
            return ShareRequest(title, o.optString("artist").trim().take(160), o.optString("art").trim(), o.optString("url").trim(), destination)
        }

        @JvmStatic
        fun renderCard(request: ShareRequest, file: File) {
            val w = 1080
            val h = 1920
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), Color.rgb(28, 38, 34), Color.rgb(9, 12, 11), Shader.TileMode.CLAMP)
            c.drawPaint(p)
            p.shader = null
            // Any fetch or decode failure gives null, so the card falls back to the drawn
            // placeholder instead of failing.
            val artwork = fetchArtwork(request.art)
            val side = 864f
            // left = (1080 - 864) / 2 = 108, so the square spans 108..972 across and 270..1134
            // down, and its centre (540, 702) is where the placeholder circles are drawn.
            val left = (w - side) / 2f
            // A null source rect scales the whole artwork into the square, whatever its aspect
            // ratio.
            if (artwork != null) c.drawBitmap(artwork, null, RectF(left, 270f, left + side, 1134f), p) else {
                p.color = Color.rgb(39, 48, 43)
                c.drawRoundRect(RectF(left, 270f, left + side, 1134f), 24f, 24f, p)
                p.color = Color.rgb(30, 215, 96)
                c.drawCircle(540f, 702f, 120f, p)
                p.color = Color.rgb(9, 12, 11)
                c.drawCircle(540f, 702f, 54f, p)
            }
            p.textAlign = Paint.Align.CENTER
            p.isFakeBoldText = true
            p.color = Color.WHITE
            drawWrappedText(c, p, request.title, 1320f, 74f, 880f, 2)
            p.isFakeBoldText = false
            p.color = Color.rgb(181, 181, 181)
            drawWrappedText(c, p, request.artist, 1510f, 44f, 820f, 1)
            p.color = Color.rgb(30, 215, 96)
            p.textSize = 40f
            p.isFakeBoldText = true
            c.drawText("SONGDROP", 540f, 1730f, p)
            // The temporary file sits beside the target so the rename stays in one directory, and
            // the parent directories are created before writing.
            val tmp = File(file.parentFile, "${file.name}.tmp").also { file.parentFile?.mkdirs() }
            try {
                tmp.outputStream().buffered().use {
                    if (!b.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("PNG compression failed")
                }
                // If the rename fails, the temporary file is copied over the target and then
                // removed.
                if (!tmp.renameTo(file)) {
                    tmp.copyTo(file, overwrite = true)
                    tmp.delete()
                }
            } finally {
                // Both bitmaps are recycled in finally, so they are released even when compression
                // or writing throws.
                b.recycle()
                artwork?.recycle()
            }
        }

        private fun fetchArtwork(url: String): Bitmap? {
            if (url.isEmpty()) return null
            return try {
                val uri = URI(url)
                val host = uri.host?.lowercase()
                // A host counts as local if it is a literal loopback name or if it resolves to an
                // any-local, loopback, link-local or site-local address, or to an IPv6 address in
                // fc00::/7 (first byte masked with 0xfe equals 0xfc). A failed DNS lookup throws
                // and is caught as null.
                val isLocal = host == "localhost" || host == "127.0.0.1" || host == "::1" || host != null && InetAddress.getByName(host).let { it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress || it.isSiteLocalAddress || it is Inet6Address && it.address[0].toInt() and 0xfe == 0xfc }
                // Remote artwork needs HTTPS; local artwork only plain HTTP on port 8778
                if (host == null || (uri.scheme == "http" && !isLocal) || (uri.scheme == "https" && isLocal) || (uri.scheme != "http" && uri.scheme != "https") || isLocal && uri.port != 8778) return null
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 8_000
                    // With redirects off, a response cannot move the request to a host that
                    // skipped the checks above.
                    instanceFollowRedirects = false
                }
                if (connection.responseCode !in 200..299) {
                    connection.disconnect()
                    return null
                }
                connection.inputStream.buffered().use { artwork ->
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // The whole body is buffered once, up to the cap, so it can be decoded twice:
                    // once for bounds and once for pixels.
                    val bytes = readArtwork(artwork)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // If the bounds pass finds no valid image size, the result is null, and
                    // returning from inside use still closes the stream.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
                    // The sample size is the width divided by 1000, at least 1. A 3000-px image
                    // gives 3, which BitmapFactory rounds down to 2, so it decodes at 1500 px; a
                    // 1999-px image decodes at full size.
                    BitmapFactory.Options().apply { inSampleSize = maxOf(1, bounds.outWidth / 1000) }.let { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
                }
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun readArtwork(input: BufferedInputStream): ByteArray {
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(16 * 1024)
            while (out.size() <= 5 * 1024 * 1024) {
                val read = input.read(chunk, 0, minOf(chunk.size, 5 * 1024 * 1024 + 1 - out.size()))
                if (read < 0) break
                out.write(chunk, 0, read)
            }
            if (out.size() > 5 * 1024 * 1024) throw IOException("Artwork is too large")
            return out.toByteArray()
        }

        fun drawWrappedText(c: Canvas, paint: Paint, text: String, y: Float, size: Float, width: Float, max: Int) {
            paint.textSize = size
            val words = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }
            val lines = ArrayList<String>()
            var line = ""
            for (w in words) {
                val t = if (line.isEmpty()) w else "${line} ${w}"
                if (paint.measureText(t) > width && line.isNotEmpty()) {
                    lines.add(line)
                    line = w
                } else
                    line = t
                // Once max lines are committed, the remaining words are dropped.
                if (lines.size == max) break
            }
            if (lines.size < max && line.isNotEmpty()) lines.add(line)
            val usedCharacters = lines.joinToString(" ").length + line.length
            lines.forEachIndexed { i, value ->
                var l = value
                // Only the last allowed line is marked as cut. Characters are removed until the
                // line plus the ellipsis fits, then trailing spaces are trimmed before the
                // ellipsis is added.
                if (i == max - 1 && usedCharacters < text.length) {
                    while (l.isNotEmpty() && paint.measureText("${l}…") > width) l = l.take((l.length - 1).coerceAtLeast(0))
                    l = "${l.trimEnd()}…"
                }
                c.drawText(l, 540f, y + i * size * 1.2f, paint)
            }
        }
    }
}
