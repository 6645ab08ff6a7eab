/*
 * Exposes native phone features to JavaScript running in a WebView. Each @JavascriptInterface
 * method takes a JSON string, which several of them ignore, and most return a JSON string; many
 * use {"ok":true} or the errorResult shape. Audio output handling is split between devices, which
 * lists routable outputs and marks one as default, and setDevice, which records a successful
 * choice in selectedDeviceId for devices to read back. nowPlaying copies song state into static
 * PlaybackService fields, then refreshes the running service or starts it. shareSong hands
 * rendering to a background thread, guarded by the renderer's finished flag; the other methods
 * open settings screens, check an update, vibrate or open the share sheet.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import io.github.zenritro.songdrop.MainActivity
import io.github.zenritro.songdrop.PlaybackService
import io.github.zenritro.songdrop.SpotifyLoginActivity
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppUtil.buildStatusJson
import java.io.File
import java.util.Locale
import java.util.UUID

class SongDropBridge(
    private val context: Context
) {
    private val shareProvider = LazyProvider { ShareCardRenderer(context, FunctionAdapter(0)) }
    /**
     * Fetched through get() by devices, setDevice and switchableDeviceIds, so each of them works
     * against the same AudioManager reference.
     */
    private val audioManagerProvider = LazyProvider { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    @Volatile
    private var selectedDeviceId = -1

    // IDs of the outputs the app can select itself; only available on Android 12 and newer.
    private fun switchableDeviceIds(): Set<Int> =
        if (Build.VERSION.SDK_INT >= 31) {
            // availableCommunicationDevices needs API 31. These ids set the "switchable" flag in
            // devices and are the only ids setDevice accepts.
            audioManagerProvider.get()
                .availableCommunicationDevices
                .map { it.id }
                .toSet()
        } else {
            // Below API 31 every device is reported as not switchable.
            emptySet()
        }

    /** Return the battery optimization state and the Xiaomi flag. */
    @JavascriptInterface
    fun batteryStatus(@Suppress("UNUSED_PARAMETER") json: String): String {
        // On success this returns {"ignoring":bool,"xiaomi":bool}. Any failure instead returns the
        // {"ok":false,"error":...} shape, so the page has to check which keys are present.
        return try {
            val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            JSONObject()
                .put("ignoring", manager.isIgnoringBatteryOptimizations(context.packageName))
                .put("xiaomi", isXiaomiDevice())
                .toString()
        } catch (error: Exception) {
            Log.w("SongDropBridge", "batteryStatus: $error")
            errorResult(error.message ?: error.toString())
        }
    }

    /**
     * Open the battery exemption prompt; on Xiaomi devices fall back to the MIUI power settings,
     * otherwise to the settings screen for this app.
     */
    @JavascriptInterface
    fun askBattery(@Suppress("UNUSED_PARAMETER") json: String): String {
        // This tries three screens in order, and each failure falls through to the next. First the
        // direct exemption prompt, then the vendor screen, then the app details page. The result
        // is {"ok":true} as soon as any one of them starts; only a failure of the last one reaches
        // the outer catch.
        return try {
            val packageName = context.packageName
            try {
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Exception) {
                try {
                    // Throwing here on other manufacturers skips the vendor component and jumps
                    // straight to the app details fallback in the catch below.
                    if (!isXiaomiDevice()) throw ActivityNotFoundException()
                    val intent = Intent()
                        .setComponent(
                            ComponentName(
                                "com.miui.powerkeeper",
                                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                            ),
                        )
                        .putExtra("package_name", packageName)
                        .putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager).toString())
                    // The bridge's context may not be an Activity, so every startActivity here
                    // adds FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            """{"ok":true}"""
        } catch (error: Exception) {
            errorResult(error.message ?: error.toString())
        }
    }

    /** Short 16 ms vibration. */
    @JavascriptInterface
    fun haptic() {
        // If the service is missing or is not a Vibrator, the method returns without doing
        // anything.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        try {
            vibrator.vibrate(VibrationEffect.createOneShot(16, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {
            // Vibration failures are ignored.
        }
    }

    /** Check an APK file before it is handed to the installer. */
    @Suppress("DEPRECATION")
    @JavascriptInterface
    fun installUpdate(json: String): String {
        // The checks run in order and the first failure wins. They are: the file must parse as an
        // APK, the package name must match, the version must be strictly higher, and the signer
        // digests must be equal.
        return try {
            val body = JSONObject(json)
            val apk = UpdateInstaller.apkFile(context, body.optString("path"))
            val packageManager = context.packageManager
            // GET_SIGNING_CERTIFICATES exists from API 28. Both getPackageArchiveInfo and
            // getPackageInfo must use the same flag so that signerDigests compares like with like.
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val archive = packageManager.getPackageArchiveInfo(apk.path, flags)
            if (archive == null) {
                UpdateInstaller.failure("Invalid APK")
            } else {
                val installed = context.packageManager.getPackageInfo(context.packageName, flags)
                // Versions are compared as longs. For example, archive 42 against installed 42
                // fails with "must be newer", while 43 against 42 goes on to the signature check.
                when {
                    archive.packageName != context.packageName ->
                        UpdateInstaller.failure("The APK belongs to another app")
                    (if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()) <=
                        (if (Build.VERSION.SDK_INT >= 28) installed.longVersionCode else installed.versionCode.toLong()) ->
                        UpdateInstaller.failure("The update must be newer")
                    else -> {
                        // The update must be signed with the same certificates as the installed app.
                        val signers = signerDigests(installed)
                        // An empty digest set from the installed app is rejected even if the
                        // archive is also empty, so two empty sets never count as a match.
                        if (signers.isNotEmpty() && signers == signerDigests(archive)) {
                            // Without the install-packages permission, the success result carries
                            // the permission settings action instead of the installer action.
                            if (!packageManager.canRequestPackageInstalls()) {
                                UpdateInstaller.success { UpdateInstaller.openInstallPermissionSettings(context) }
                            } else {
                                UpdateInstaller.success { UpdateInstaller.openInstaller(context, apk) }
                            }
                        } else {
                            UpdateInstaller.failure("APK signature does not match")
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Errors from parsing the JSON body, resolving the path or looking up package info all
            // end here as a failure result.
            UpdateInstaller.failure(error.message ?: "Could not install update")
        }
    }

    /** List the output devices, the current default, and which ones the app can switch to. */
    @JavascriptInterface
    fun devices(@Suppress("UNUSED_PARAMETER") json: String): String {
        // Any exception here yields an empty device list rather than an error object, so the page
        // always receives a "devices" array.
        return try {
            val manager = audioManagerProvider.get()
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Outputs whose type transportName does not map to a name, such as ones not listed
            // there, never appear in the list.
            val routes = devices.filter { transportName(it) != null }
            val switchable = switchableDeviceIds()
            // The default is the device last chosen through setDevice if it is still present;
            // otherwise it is the route with the lowest devicePriority. For example, with the
            // speaker (4), a Bluetooth output (2) and wired headphones (0), the headphones are
            // marked default. Ties go to the first one in the array.
            val current = routes.firstOrNull { it.id == selectedDeviceId } ?: routes.minByOrNull { devicePriority(it) }
            val list = JSONArray()
            for (device in routes) {
                list.put(
                    JSONObject()
                        .put("id", device.id)
                        .put("name", deviceLabel(device))
                        .put("isDefault", device.id == current?.id)
                        .put("transport", transportName(device))
                        .put("switchable", switchable.contains(device.id)),
                )
            }
            // Each entry carries id, name, isDefault, transport and switchable. If routes is
            // empty, no entry is marked default.
            JSONObject().put("devices", list).toString()
        } catch (error: Exception) {
            Log.w("SongDropBridge", "devices: $error")
            """{"devices":[]}"""
        }
    }

    /** Switch the app's output to the device with the given id (Android 12 and newer). */
    @JavascriptInterface
    fun setDevice(json: String): String {
        return try {
            // A missing or non-numeric id becomes Int.MIN_VALUE, which is meant to match no
            // device, so such a request ends in the "cannot be selected" error.
            val id = JSONObject(json).optInt("id", Int.MIN_VALUE)
            if (Build.VERSION.SDK_INT < 31) {
                return errorResult("Switching the output needs Android 12 or newer. Use the system sound settings.")
            }
            val manager = audioManagerProvider.get()
            // Only devices in availableCommunicationDevices can be chosen. An output that appears
            // in devices() but not in this list is refused here.
            val device = manager.availableCommunicationDevices.firstOrNull { it.id == id }
                ?: return errorResult("This output cannot be selected from the app. Use the system sound settings.")
            if (manager.setCommunicationDevice(device)) {
                // The choice is remembered only after the system accepts it, so a refused switch
                // leaves the previous default in devices().
                selectedDeviceId = id
                """{"ok":true}"""
            } else {
                errorResult("The system refused this output.")
            }
        } catch (error: Exception) {
            errorResult(error.message ?: error.toString())
        }
    }

    /** Open the system sound settings screen. */
    @JavascriptInterface
    fun openSound(@Suppress("UNUSED_PARAMETER") json: String): String {
        return try {
            // ActivityNotFoundException is caught first so that a missing settings screen gets its
            // own message; every other failure reports the exception text.
            context.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            """{"ok":true}"""
        } catch (_: ActivityNotFoundException) {
            errorResult("No sound settings screen on this phone.")
        } catch (error: Exception) {
            errorResult(error.message ?: error.toString())
        }
    }

    /** Open the Spotify sign-in screen inside the app. */
    @JavascriptInterface
    fun spotifyLogin(@Suppress("UNUSED_PARAMETER") json: String): String {
        return try {
            context.startActivity(
                Intent(context, SpotifyLoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // This builds the same {"ok":...} shape as errorResult, but inline.
            JSONObject().put("ok", true).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "The Spotify sign-in could not be opened.").toString()
        }
    }

    @JavascriptInterface
    fun log(@Suppress("UNUSED_PARAMETER") message: String) {
        // Messages from the page are ignored.
    }

    /** Store the current song and player state for the playback service, and start the service when playback begins. */
    @JavascriptInterface
    fun nowPlaying(json: String) {
        // Malformed JSON is dropped silently and leaves the previous PlaybackService state
        // untouched.
        val info: JSONObject
        try {
            info = JSONObject(json)
        } catch (_: Exception) {
            return
        }
        // All fields are written before any service decision. Missing keys become empty strings,
        // false, or 0.0 for position and duration.
        PlaybackService.title = info.optString("title")
        PlaybackService.artist = info.optString("artist")
        PlaybackService.album = info.optString("album")
        PlaybackService.artworkUrl = info.optString("art")
        PlaybackService.playing = info.optBoolean("playing")
        PlaybackService.position = info.optDouble("position", 0.0)
        PlaybackService.duration = info.optDouble("duration", 0.0)

        // A running instance is refreshed on the main looper, because bridge calls do not arrive
        // on the UI thread.
        val running = PlaybackService.instance
        if (running != null) {
            Handler(Looper.getMainLooper()).post { running.updateSession() }
        } else if (PlaybackService.playing && !PlaybackService.started) {
            // started is set before the start call so that a quick second nowPlaying does not
            // start the service again. It is cleared on failure so a later call can retry.
            PlaybackService.started = true
            try {
                @Suppress("DEPRECATION")
                context.startForegroundService(Intent(context, PlaybackService::class.java))
            } catch (e: Exception) {
                PlaybackService.started = false
                Log.w("SongDrop", "could not start the playback service: $e")
            }
        }
    }

    /** Start rendering and sharing the song card on a background thread. */
    @JavascriptInterface
    fun shareSong(json: String): String {
        // The renderer is fetched before the request is parsed, so even an invalid request
        // triggers creation of the provider's renderer.
        val renderer = shareProvider.get()
        val request = try {
            // Only IllegalArgumentException is turned into an error status here; any other
            // exception from parseRequest leaves this method.
            ShareCardRenderer.parseRequest(json)
        } catch (error: IllegalArgumentException) {
            return buildStatusJson("error", error.message ?: "Invalid song")
        }
        // compareAndSet flips the flag from false to true atomically, so only one share runs at a
        // time. Every other call gets share_in_progress until the flag is false again.
        if (!renderer.finished.compareAndSet(false, true)) return buildStatusJson("error", "share_in_progress")

        // A random UUID gives each card its own file under cacheDir/share, so repeated shares
        // never overwrite one another.
        val target = File(renderer.context.cacheDir, "share/${UUID.randomUUID()}.png")
        val requestedAppId = ""
        val storiesAppId = requestedAppId.trim()
        if (request.destination == "instagramStory" && storiesAppId.isEmpty()) {
            renderer.finished.set(false)
            return buildStatusJson("error", "stories_app_id_required")
        }

        // Rendering runs on a named background thread, so this call returns "preparing" at once
        // instead of waiting for the card.
        Thread(
            SongShareTask(renderer, request, target, storiesAppId, 0),
            "songdrop-share",
        ).start()
        return buildStatusJson("preparing", null)
    }

    /**
     * Open the system share sheet for plain text.
     *
     * The text is trimmed and capped in size, and `{ok:false,error}` is returned on bad input
     * or when the share sheet cannot be opened.
     */
    @JavascriptInterface
    fun shareText(json: String): String {
        return try {
            val request = JSONObject(json)
            // The text is trimmed before it is cut to MAX_SHARE_TEXT_LENGTH, so surrounding
            // whitespace does not use up the limit. For example, 2,500 characters of text are sent
            // as the first 2,000.
            val text = request.optString("text").trim().take(MAX_SHARE_TEXT_LENGTH)
            // Text that is empty or only whitespace returns an error before any intent is built.
            if (text.isEmpty()) return errorResult("Nothing to share.")

            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            val title = request.optString("title")
            // A blank or missing title falls back to "Share" as the chooser heading.
            val chooserTitle = if (title.isBlank()) "Share" else title
            val chooser = Intent.createChooser(send, chooserTitle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Prefer the live activity; fall back to the bridge's context.
            (MainActivity.instance ?: context).startActivity(chooser)
            """{"ok":true}"""
        } catch (error: Exception) {
            errorResult(error.message ?: error.toString())
        }
    }

    companion object {
        /**
         * This is a limit on characters (UTF-16 units, as counted by take), not on bytes.
         */
        private const val MAX_SHARE_TEXT_LENGTH = 2_000

        /**
         * JSONObject escapes the message, so quotes or newlines in exception text still produce
         * valid JSON, unlike the raw string literals used for success.
         */
        private fun errorResult(message: String): String =
            JSONObject().put("ok", false).put("error", message).toString()

        /**
         * Locale.ROOT keeps lowercasing independent of the phone's language. Only these three
         * exact manufacturer strings match.
         */
        private fun isXiaomiDevice(): Boolean = Build.MANUFACTURER.lowercase(Locale.ROOT) in setOf("xiaomi", "redmi", "poco")

        /**
         * This maps device types to the transport names used in the JSON; any type not listed
         * returns null and is left out of devices().
         */
        private fun transportName(device: AudioDeviceInfo): String? {
            return when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "builtin"
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_ACCESSORY,
                -> "usb"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                -> "bluetooth"
                AudioDeviceInfo.TYPE_HDMI,
                AudioDeviceInfo.TYPE_HDMI_ARC,
                AudioDeviceInfo.TYPE_HDMI_EARC,
                -> "hdmi"
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
                AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
                AudioDeviceInfo.TYPE_BLE_BROADCAST,
                AudioDeviceInfo.TYPE_HEARING_AID,
                -> "bluetooth"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_LINE_ANALOG,
                AudioDeviceInfo.TYPE_LINE_DIGITAL,
                AudioDeviceInfo.TYPE_DOCK,
                AudioDeviceInfo.TYPE_AUX_LINE,
                AudioDeviceInfo.TYPE_IP,
                -> "other"
                else -> null
            }
        }

        /**
         * For USB, HDMI and Bluetooth the product name is used when it is present. For example, a
         * USB output with a blank product name is labelled "Usb", and a Bluetooth one "Bluetooth".
         */
        private fun deviceLabel(device: AudioDeviceInfo): String {
            val productName = device.productName?.toString()?.trim().orEmpty()
            return when (transportName(device)) {
                "builtin" -> "Phone speaker"
                "usb", "hdmi", "bluetooth" -> productName.ifEmpty {
                    transportName(device).orEmpty().replaceFirstChar { it.uppercase() }
                }
                else -> when (device.type) {
                    // Wired headsets and headphones get fixed labels and ignore the product name.
                    // Other "other" types use the product name or "Audio output".
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset"
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Headphones"
                    else -> productName.ifEmpty { "Audio output" }
                }
            }
        }

        /**
         * A lower number means more preferred when no device was chosen: "other" (wired and
         * similar) first, then USB, Bluetooth, HDMI, and the built-in speaker last.
         */
        private fun devicePriority(device: AudioDeviceInfo): Int = when (transportName(device)) {
            "other" -> 0
            "usb" -> 1
            "bluetooth" -> 2
            "hdmi" -> 3
            else -> 4
        }
    }
}
