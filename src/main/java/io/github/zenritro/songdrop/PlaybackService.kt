/*
 * Mirrors the web player's state into Android's media surfaces: the companion holds the current
 * track and playback state, and updateSession pushes it into the MediaSession and the
 * notification. onCreate must run before updateSession, because it creates the session, the
 * control receiver and the locks. After that, each update also arms or cancels two delayed tasks
 * on the main-thread handler: a lock release one minute into a pause and a stop task twenty
 * minutes in. Notification buttons send broadcasts to controlReceiver, and session callbacks go to
 * MediaSessionCallback.
 */
package io.github.zenritro.songdrop

import unnamed.AppUtil.evaluateOnUiThread
import unnamed.BackgroundTask
import unnamed.MediaSessionCallback
import unnamed.PlaybackActionReceiver
import unnamed.PlaybackTask
import unnamed.ServiceNotifications
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

// Foreground service for background playback: it posts a MediaStyle notification and
// wires the lockscreen / notification buttons back to the web player over a BroadcastReceiver.
class PlaybackService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
         * alive.
         */
        @Volatile @JvmField var instance: PlaybackService? = null

        @Volatile
        var started = false

        // Playback state mirrored from the web player; drives the notification and MediaSession.
        @Volatile var title = ""
        @Volatile var artist = ""
        @Volatile var album = ""
        @Volatile @JvmField var artworkUrl = ""
        @Volatile @JvmField var playing = false
        @Volatile var position = 0.0   // seconds
        @Volatile var duration = 0.0   // seconds
        @Volatile @JvmField var artwork: Bitmap? = null
        /**
         * The artwork URL that updateSession last acted on; a fetch starts only when artworkUrl
         * differs from it.
         */
        @Volatile var loadedArtUrl = ""

        @JvmStatic
        fun notifyWebMedia(service: PlaybackService, json: String) {
            // The && guard makes the call do nothing when the page has not defined window.__media.
            // The json text is placed inside single quotes in the script.
            evaluateOnUiThread("window.__media&&window.__media('$json')", MainActivity.instance)
        }

        fun buildAction(service: PlaybackService, icon: Int, label: String, action: String): Notification.Action {
            // Using action.hashCode() as the request code gives each action its own PendingIntent,
            // so Play, Pause, Next and Prev do not replace one another.
            val pending = PendingIntent.getBroadcast(
                service, action.hashCode(), Intent(action).setPackage(service.packageName),
                PendingIntent.FLAG_IMMUTABLE)
            return Notification.Action.Builder(Icon.createWithResource(service, icon), label, pending).build()
        }
    }

    lateinit var session: MediaSession

    val handler = Handler(Looper.getMainLooper())
    val stopTask = PlaybackTask(this, 0)
    val releaseLocksTask = PlaybackTask(this, 1)
    val controlReceiver = PlaybackActionReceiver(this)

    // Set once releaseLocksTask has been posted for the current pause, so it isn't posted again.
    @JvmField var idleScheduled = false

    var wakeLock: PowerManager.WakeLock? = null
    var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "playback", "Playback", NotificationManager.IMPORTANCE_LOW
        )
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)

        // Created before any notification is built, because buildNotification reads
        // session.sessionToken.
        session = MediaSession(this, "SongDrop").apply {
            setCallback(MediaSessionCallback(this@PlaybackService))
            setSessionActivity(PendingIntent.getActivity(
                this@PlaybackService, 0, Intent(this@PlaybackService, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            isActive = true
        }

        val filter = IntentFilter().apply {
            addAction("io.github.exampledev.songdrop.PLAY")
            addAction("io.github.exampledev.songdrop.PAUSE")
            addAction("io.github.exampledev.songdrop.NEXT")
            addAction("io.github.exampledev.songdrop.PREV")
        }
        // From API 33, a runtime receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
        // limits it to this app's own broadcasts, which buildAction already targets through
        // setPackage.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(controlReceiver, filter)
        }

        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "songdrop:playing"
        )
        @Suppress("DEPRECATION")
        wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "songdrop:playing")
    }

    /**
     * Pending tasks are removed first so neither runs against a destroyed service.
     * unregisterReceiver is wrapped because it throws if the receiver is not registered.
     */
    override fun onDestroy() {
        handler.removeCallbacks(stopTask)
        handler.removeCallbacks(releaseLocksTask)
        try { unregisterReceiver(controlReceiver) } catch (_: Throwable) {}
        session.release()
        releaseLocks()
        instance = null
        started = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        started = true
        // startForeground must be called promptly after startForegroundService; do it here.
        ServiceNotifications.startForegroundNotification(this, buildNotification())
        updateSession()
        return START_NOT_STICKY
    }

    fun buildNotification(): Notification {
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)

        return Notification.Builder(this, "playback")
            .setSmallIcon(R.drawable.ic_stat_songdrop)
            .setContentTitle(title.ifEmpty { "SongDrop" })
            .setContentText(artist)
            .setLargeIcon(artwork)
            .setContentIntent(contentIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .setShowWhen(false)
            .addAction(buildAction(this, android.R.drawable.ic_media_previous, "Previous", "io.github.exampledev.songdrop.PREV"))
            .addAction(if (playing) buildAction(this, android.R.drawable.ic_media_pause, "Pause", "io.github.exampledev.songdrop.PAUSE")
                       else buildAction(this, android.R.drawable.ic_media_play, "Play", "io.github.exampledev.songdrop.PLAY"))
            .addAction(buildAction(this, android.R.drawable.ic_media_next, "Next", "io.github.exampledev.songdrop.NEXT"))
            .setStyle(Notification.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .build()
    }

    /**
     * The artwork is cleared as soon as the URL changes, so the metadata built in this same call
     * carries no album art rather than the previous track's. Only https URLs start a background
     * thread.
     */
    fun updateSession() {
        val url = artworkUrl
        if (url != loadedArtUrl) {
            loadedArtUrl = url
            artwork = null
            if (url.startsWith("https://")) {
                Thread(BackgroundTask(this, url)).start()
            }
        }

        session.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, (duration * 1000).toLong())
            .apply { artwork?.let { putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) } }
            .build())
        // playbackSpeed is the third arg to setState; 0f while paused keeps the reported
        // position from advancing.
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_STOP or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO)
            .setState(
                if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                (position * 1000).toLong(),
                if (playing) 1f else 0f,
                SystemClock.elapsedRealtime())
            .build())

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The notification is rebuilt on every call so that its button and ongoing flag follow
        // playing.
        nm.notify(7, buildNotification())

        // Removing stopTask first means every paused update restarts its full countdown, and any
        // update while playing cancels it.
        handler.removeCallbacks(stopTask)
        if (playing) {
            // 6*60*60*1000 = 21,600,000 ms, so the wake lock expires by itself even if
            // releaseLocks is never reached.
            if (wakeLock?.isHeld == false) wakeLock?.acquire(6 * 60 * 60 * 1000L) // bounded: worst case ~6h
            if (wifiLock?.isHeld == false) wifiLock?.acquire()
            handler.removeCallbacks(releaseLocksTask)
            idleScheduled = false
        } else {
            // The guard keeps repeated paused updates from pushing back the lock release: it fires
            // 60,000 ms after the first paused update. Returning to playing cancels it and clears
            // the flag.
            if (!idleScheduled) {
                idleScheduled = true
                handler.postDelayed(releaseLocksTask, 60 * 1000L)
            }
            // 20*60*1000 = 1,200,000 ms, twenty minutes after the latest paused update.
            handler.postDelayed(stopTask, 20 * 60 * 1000L)
        }
    }

    /**
     * The isHeld checks matter because calling release on a lock that is not held throws. This
     * lets onDestroy call it no matter what state the locks are in.
     */
    fun releaseLocks() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        if (wifiLock?.isHeld == true) wifiLock?.release()
    }
}
