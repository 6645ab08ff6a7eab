/*
 * Checks a downloaded update APK, builds the JSON answers sent back to the page, and hands the
 * file to the system installer. apkFile checks the name against ApkPattern's pattern and confirms
 * the file exists before openInstaller is used. openInstaller streams the file into a
 * PackageInstaller session and commits it. A broadcast receiver registered for that session shows
 * the confirmation screen. signerDigests hashes each signing certificate with SHA-256 and
 * joinBytes, as AppUtil.getSignatureDigest does for the first one.
 */
package unnamed

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.regex.Pattern
import org.json.JSONObject

/** The SHA-256 hex digests of the package's signing certificates. */
@Suppress("DEPRECATION")
fun signerDigests(pkg: PackageInfo): Set<String> =
    (pkg.signingInfo?.apkContentsSigners ?: pkg.signatures ?: emptyArray())
        .map { ByteUtils.joinBytes(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), FunctionAdapter(1)) }
        .toSet()

/** Checks and hands a downloaded update to the system installer. */
object UpdateInstaller {
    /** The update file at path: its name must be songdrop-<version>[-paid|-free].apk and it must exist. */
    fun apkFile(@Suppress("UNUSED_PARAMETER") context: Context, path: String): File {
        val apk = File(path)
        // Only the file name is matched, not its directory. Because this runs first, a bad name
        // gives IllegalArgumentException even when the file is also missing.
        if (!(ApkPattern(1).pattern as Pattern).matcher(apk.name).matches()) {
            throw IllegalArgumentException("Not a SongDrop update file: ${apk.name}")
        }
        // isFile is false for a directory too, so a directory with a valid name gets the
        // missing-file message.
        if (!apk.isFile) throw FileNotFoundException("The update file is missing: ${apk.name}")
        return apk
    }

    fun failure(message: String): String = JSONObject().put("ok", false).put("error", message).toString()

    // block runs before any JSON is built; if it throws, the exception passes to the caller
    // instead of a failure answer.
    fun success(block: () -> Unit): String {
        block()
        return JSONObject().put("ok", true).toString()
    }

    /** The screen where the user lets this app install packages. */
    fun openInstallPermissionSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it; the system answers with the
     * confirmation screen, which the receiver shows to the user.
     */
    fun openInstaller(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // use closes the session when the block ends, whether the write fails or commit has been
        // called.
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync flushes the written bytes to storage before the stream closes and commit
                // is sent.
                session.fsync(out)
            }
            // The session id is part of the action, so each session's receiver gets only that
            // session's results.
            val action = "${context.packageName}.INSTALL_STATUS.$id"
            // Registering on the application context keeps the receiver independent of whichever
            // activity was passed in.
            context.applicationContext.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(receiver: Context, intent: Intent) {
                    // A missing status reads as STATUS_FAILURE, so it falls to the unregister
                    // branch.
                    if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) ==
                        PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                        receiver.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } else {
                        // Any status except pending-user-action is final here, so the receiver is
                        // removed. The pending case keeps it registered for the result that
                        // follows the user's choice.
                        receiver.unregisterReceiver(this)
                    }
                }
            }, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            // Using the session id as the request code keeps one PendingIntent per session.
            // FLAG_MUTABLE lets the installer add the status extras that the receiver reads.
            session.commit(
                PendingIntent.getBroadcast(
                    context, id, Intent(action).setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ).intentSender,
            )
        }
    }
}
