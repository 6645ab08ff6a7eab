/*
 * Copies the bundled engine/static asset tree into app storage and refreshes it only when the
 * package's version name or last update time changes. It also assembles a flat JSON object of
 * SPOTDESK_* fields describing the app, the device and its integrity. buildDeviceInfoJson chains
 * puts onto one JSONObject and nests an integrity report as a JSON string. Whenever vault.key is
 * absent under noBackupFilesDir, it creates and persists a 32-byte vault secret; otherwise it
 * reads the file back through AppUtil.readVaultKeyFile.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local engine assets and the SPOTDESK_* device-info JSON.
 */
object LocalDevice {

    /**
     * Volatile, so a value written by one thread is seen by readers on other threads without extra
     * locking.
     */
    @Volatile
    @JvmField
    var cachedDeviceInfo: String? = null

    @JvmField
    var started: Boolean = false

    /**
     * Loopback address on port 8778 with a trailing slash, so relative paths can be appended
     * directly.
     */
    @JvmField
    val serverUrl: String = "http://127.0.0.1:" + 8778 + "/"

    /** Extract assets/engine/static into filesDir and return that directory.
     * Re-extracted when the app is updated (versionName + lastUpdateTime stamp),
     * skipped otherwise. */
    @JvmStatic
    fun prepareStaticEngine(context: Context): File {
        val dir = File(context.filesDir, "engine/static")
        val stamp = File(context.filesDir, "engine/static.stamp")
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        val key = "${pkg.versionName}-${pkg.lastUpdateTime}"
        // The stamp must match the current key and the directory must still exist. A missing
        // directory forces extraction again even when the stamp matches.
        if (stamp.exists() && stamp.readText() == key && dir.isDirectory) return dir
        // Deletes the old tree children-first, so each directory is already empty when its own
        // delete runs.
        dir.walkBottomUp().forEach { it.delete() }
        copyAssetDir(context, "engine/static", dir)
        // The stamp is written only after the copy finishes. A copy that is cut short leaves a
        // stale or missing stamp, so the next call extracts again.
        FileOutputStream(stamp).use { it.write(key.toByteArray()) }
        return dir
    }

    @JvmStatic
    fun copyAssetDir(context: Context, assetPath: String, outDir: File) {
        val entries = context.assets.list(assetPath) ?: emptyArray()
        if (entries.isEmpty()) {
            // No children: treat the asset path as a file and copy it.
            outDir.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(outDir).use { input.copyTo(it, 1024 * 8) }
            }
        } else {
            entries.forEach { copyAssetDir(context, "$assetPath/$it", File(outDir, it)) }
        }
    }

    /** Builds the SPOTDESK_* device-info JSON: app version and build, a hashed
     * device id, a device name, the signing-certificate digest, an integrity
     * snapshot and, when available, the per-install vault key. */
    @JvmStatic
    fun buildDeviceInfoJson(context: Context): String {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28. Older releases fall back to the int versionCode
        // widened to Long.
        val versionCode = if (Build.VERSION.SDK_INT >= 28) pkg.longVersionCode
                          else @Suppress("DEPRECATION") pkg.versionCode.toLong()
        // A null ANDROID_ID becomes empty, so the digest is still computed and the id is always 32
        // hex characters (16 bytes).
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // First 16 bytes of SHA-256 over the salted ANDROID_ID, hex-encoded.
        val deviceId = MessageDigest.getInstance("SHA-256")
            .digest(("songdrop-dev:" + androidId).toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }
        // JSONObject.put returns the same object, so base, withName, withCert and p below all
        // refer to this one instance.
        val base = JSONObject()
            .put("SPOTDESK_PLATFORM", "android")
            .put("SPOTDESK_APP_VERSION", pkg.versionName ?: "")
            .put("SPOTDESK_APP_BUILD", versionCode.toString())
            .put("SPOTDESK_DEVICE_ID", deviceId)
        val brand = (Build.MANUFACTURER ?: "").trim().let {
            it.replaceFirstChar { c -> c.uppercase() }
        }
        val model = (Build.MODEL ?: "").trim()
        // MODEL usually already leads with the brand ("Pixel 9") — don't print it twice.
        val joined = if (model.startsWith(brand, true)) model else "$brand $model".trim()
        // Empty only when both fields were blank; the next line caps the result at 64 characters.
        val friendly = joined.ifEmpty { "Android phone" }
        val withName = base.put("SPOTDESK_DEVICE_NAME", friendly.take(64))
        val withCert = withName.put(
            "SPOTDESK_CERT_SHA256", AppUtil.getSignatureDigest(context)
        )

        // Integrity snapshot: every finding is also listed under "why".
        val why = JSONArray()
        val rootFiles = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/adb/magisk"
        ).any { File(it).exists() }
        val testKeys = Build.TAGS?.contains("test-keys") == true
        if (rootFiles) why.put("root")
        if (testKeys) why.put("test-keys")
        // rooted combines the su-file probe and the test-keys tag; the hook signals are folded
        // separately into hooked below.
        val rooted = rootFiles || testKeys
        val xposedClass = try {
            Class.forName("de.robv.android.xposed.XposedBridge")
            true
        } catch (_: Throwable) {
            false
        }
        if (xposedClass) why.put("xposed-class")
        // Scans the current thread's own call stack for class names containing either marker,
        // ignoring case.
        val xposedStack = Throwable().stackTrace.any {
            it.className.contains("xposed", true) || it.className.contains("lspd", true)
        }
        if (xposedStack) why.put("xposed-stack")
        val mapMarkers = listOf("frida", "gum-js-loop", "gadget", "xposed", "lspd", "edxp", "substrate")
        val suspiciousMaps = try {
            // Stops at the first mapped line containing any marker. An unreadable maps file counts
            // as not suspicious.
            File("/proc/self/maps").bufferedReader().useLines { lines ->
                lines.any { line -> mapMarkers.any { line.contains(it, true) } }
            }
        } catch (_: Exception) {
            false
        }
        if (suspiciousMaps) why.put("maps")
        val fridaPort = try {
            // When nothing answers, this blocks the calling thread for up to 150 ms. Only a
            // successful connect on this loopback port sets the flag.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 27042), 150) }
            true
        } catch (_: Exception) {
            false
        }
        if (fridaPort) why.put("frida-port")
        val gumThread = try {
            // Each thread's comm file is read separately, so an unreadable entry gives false for
            // that thread only. A null listing compares unequal to true and yields false.
            File("/proc/self/task").listFiles()?.any { task ->
                runCatching {
                    File(task, "comm").readText().contains("gum-js-loop", true)
                }.getOrDefault(false)
            } == true
        } catch (_: Exception) {
            false
        }
        if (gumThread) why.put("gum-js-loop")
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debuggable) why.put("debuggable")
        // Serialized to text, so SPOTDESK_INTEGRITY holds a JSON string rather than a nested
        // object.
        val integrity = JSONObject()
            .put("rooted", rooted)
            .put("hooked", xposedClass || xposedStack || suspiciousMaps || fridaPort || gumThread)
            .put("debuggable", debuggable)
            .put("why", why)
            .toString()
        val p = withCert.put("SPOTDESK_INTEGRITY", integrity)

        // Per-install vault secret: either wrapped by the Android Keystore
        // (tag byte 1, "keystore") or stored raw after tag byte 0 ("file").
        val vf = File(context.noBackupFilesDir, "vault.key")
        // An existing file is only read back. Any read failure drops the vault fields rather than
        // generating a new secret over it.
        val vk: VaultKey? = if (vf.exists()) {
            try {
                AppUtil.readVaultKeyFile(vf)
            } catch (_: Exception) {
                null
            }
        } else {
            val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val (plain, kind) = try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(
                    Cipher.ENCRYPT_MODE,
                    AppUtil.getOrCreateVaultKey(),
                )
                // Wrapped layout: tag byte 1, then the cipher's IV, then the GCM output for the
                // secret.
                val wrapped = byteArrayOf(1) + c.iv + c.doFinal(secret)
                wrapped to "keystore"
            } catch (_: Exception) {
                // If any step of the Keystore path throws, the secret is stored unencrypted after
                // tag byte 0.
                byteArrayOf(0) + secret to "file"
            }
            try {
                val tmp = File(vf.parentFile, "vault.key.tmp")
                FileOutputStream(tmp).use {
                    it.write(plain)
                    it.fd.sync()
                }
                // Write to a temp file and rename so a partial key file is never left behind.
                if (tmp.renameTo(vf)) VaultKey(secret.joinToString("") { "%02x".format(it) }, kind)
                else {
                    tmp.delete()
                    null
                }
            } catch (_: Exception) {
                null
            }
        }
        // When vk is null, both vault fields are left out. On creation, the key is the
        // 64-character hex of the raw secret, whichever kind was stored.
        if (vk != null) {
            p.put("SPOTDESK_VAULT_KEY", vk.key)
            p.put("SPOTDESK_VAULT_KIND", vk.kind)
        }
        return p.toString()
    }
}
