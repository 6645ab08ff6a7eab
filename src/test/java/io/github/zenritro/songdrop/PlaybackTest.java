/*
 * Drives the bridge's nowPlaying call with JSON strings, lets Robolectric build PlaybackService
 * from the start intent that call queues, and checks the foreground notification, the media
 * session output, the wake and Wi-Fi locks and the pause timers. The session's binder is replaced
 * by a proxy that records each ISession call into sent, so metadata and playback state are read
 * back as the objects the session handed over. Posted work and timers only run when idle advances
 * the paused main looper. reset destroys any live service and puts back the statics on
 * PlaybackService and its Companion, so each test starts from a service that was never started.
 */
package io.github.zenritro.songdrop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BackgroundTask;
import unnamed.SongDropBridge;

/** The page's now-playing updates through PlaybackService, its notification, session and timers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * PLAY has no closing brace so a test can append fields such as art before closing it. Without
     * one it is malformed, so every use adds "}". Closed, it is a playing update at 12.5 s of a
     * 200 s track.
     */
    static final String PLAY = "{\"title\":\"Song\",\"artist\":\"Ann\",\"album\":\"LP\",\"playing\":true,\"position\":12.5,\"duration\":200";
    static final String PAUSE = "{\"playing\":false}";
    final Application app = RuntimeEnvironment.getApplication();
    final SongDropBridge bridge = new SongDropBridge(app);
    /**
     * controller and service are only set by start; tests that never call start leave them null.
     */
    ServiceController<PlaybackService> controller;
    PlaybackService service;
    /** What the session last sent towards the system, by ISession method. */
    final Map<String, Object> sent = new HashMap<>();

    @After
    public void reset() {
        // Destroying only while an instance is live keeps a test that already destroyed the
        // service from destroying it twice: the last test asserts instance is null after its own
        // destroy.
        if (PlaybackService.instance != null) controller.destroy();
        MainActivity.instance = null;
        PlaybackService.Companion c = PlaybackService.Companion;
        c.setStarted(false); c.setTitle(""); c.setArtist(""); c.setAlbum(""); c.setLoadedArtUrl("");
        c.setPosition(0); c.setDuration(0);
        PlaybackService.artworkUrl = ""; PlaybackService.playing = false; PlaybackService.artwork = null;
    }

    /**
     * nowPlaying alone leaves the change queued on the main looper, as the first test shows with
     * its title staying "Song"; idle(0) runs it.
     */
    void update(String json) { bridge.nowPlaying(json); idle(0); }
    /**
     * idleFor moves the paused looper's clock forward and runs every task due within the span;
     * zero seconds runs only what is already due.
     */
    static void idle(long seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * The nowPlaying call both stores the state and queues the start intent, and
     * getNextStartedService pops that intent so the service is built from exactly it.
     */
    void start(String json) {
        bridge.nowPlaying(json);
        controller = Robolectric.buildService(PlaybackService.class, shadowOf(app).getNextStartedService()).create();
        service = controller.get();
        // The binder is swapped after create, once the session exists, and before startCommand, so
        // what the service sends on starting lands in sent. Each call stores its first argument
        // under the method name and overwrites the earlier value, so sent keeps only the latest
        // per method. An argument-less call stores null but still adds the key, which is how
        // destroySession is detected.
        ReflectionHelpers.setField(service.getSession(), "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[]{ISession.class}, (proxy, method, args) -> sent.put(method.getName(), args == null ? null : args[0])));
        controller.startCommand(0, 1);
    }

    /**
     * Id 7 is the same id the foreground notification is checked to use.
     */
    Notification note() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7); }
    MediaMetadata meta() { return (MediaMetadata) sent.get("setMetadata"); }
    PlaybackState state() { return (PlaybackState) sent.get("setPlaybackState"); }
    /**
     * Joins title, text and each action label with '|', giving for example
     * "Song|Ann|Previous|Pause|Next".
     */
    String texts(Notification n) {
        StringBuilder s = new StringBuilder(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) s.append('|').append(a.title);
        return s.toString();
    }

    @Test
    public void nowPlayingStartsTheServiceOnceWithNotificationAndSession() {
        // A first playing update before start means start's own update is the second one; the next
        // line checks that it queued no further start.
        bridge.nowPlaying(PLAY + "}");
        start(PLAY + "}");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(PlaybackService.Companion.getStarted());
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song|Ann|Previous|Pause|Next", texts(shadowOf(service).getLastForegroundNotification()));
        MediaMetadata m = meta();
        // The duration of 200 s reaches the session in milliseconds, 200000.
        assertEquals("Song Ann LP 200000", m.getString(MediaMetadata.METADATA_KEY_TITLE) + " " + m.getString(MediaMetadata.METADATA_KEY_ARTIST)
                + " " + m.getString(MediaMetadata.METADATA_KEY_ALBUM) + " " + m.getLong(MediaMetadata.METADATA_KEY_DURATION));
        PlaybackState s = state();
        // Position 12.5 s becomes 12500 ms.
        assertEquals(PlaybackState.STATE_PLAYING + " 12500", s.getState() + " " + s.getPosition());
        bridge.nowPlaying(PLAY.replace("Song", "Next") + "}");
        // Without idling, the session still shows the old title; only after idle(0) does the
        // posted update arrive.
        assertEquals("Song", meta().getString(MediaMetadata.METADATA_KEY_TITLE));
        idle(0);
        assertEquals("Next", meta().getString(MediaMetadata.METADATA_KEY_TITLE));
    }

    @Test
    public void pausedOrMalformedUpdatesStartNothingAndEmptyTitleShowsSongDrop() {
        // A paused update stores its title but starts nothing. The next string lacks its closing
        // brace and is ignored, so the title stays "A" rather than "B".
        bridge.nowPlaying("{\"title\":\"A\",\"playing\":false}");
        bridge.nowPlaying("{\"title\":\"B\",\"playing\":true");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("A", PlaybackService.Companion.getTitle());
        start("{\"playing\":true}");
        // An update with no title shows "SongDrop" as the notification title with an empty text
        // line.
        assertEquals("SongDrop||Previous|Pause|Next", texts(note()));
    }

    @Test
    public void artworkIsFetchedOverHttpsOnlyAndClearedOnChange() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpsServer https = TestSupport.https(Map.of("/art.png", png.toByteArray()));
        // The plain HTTP server serves the same PNG, so a fetch there would succeed; httpHits
        // staying 0 shows that http artwork URLs are never requested.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] httpHits = {0};
        http.createContext("/", e -> { httpHits[0]++; e.sendResponseHeaders(200, png.size()); e.getResponseBody().write(png.toByteArray()); e.close(); });
        http.start();
        try {
            String host = "127.0.0.1:" + https.getAddress().getPort(), art = PLAY + ",\"art\":\"https://" + host + "/art.png\"}";
            start(PLAY + ",\"art\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/art.png\"}");
            update(art);
            // The fetch runs off the main thread, so this polls up to 200 × 25 ms, five seconds,
            // for the static artwork before idling to apply it.
            for (int i = 0; i < 200 && PlaybackService.artwork == null; i++) Thread.sleep(25);
            idle(0);
            assertNotNull(meta().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
            assertNotNull(note().getLargeIcon());
            assertEquals(0, httpHits[0]);
            // Sending the same URL again keeps the bitmap rather than clearing and refetching it.
            update(art);
            assertNotNull(meta().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
            // A new URL clears the artwork at once, before its fetch, here a path the server does
            // not have, can finish.
            update(PLAY + ",\"art\":\"https://" + host + "/missing\"}");
            assertNull(meta().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
            assertNull(note().getLargeIcon());
            // Running the fetch task inline for the current /missing URL shows that a failed fetch
            // leaves artwork null, with no thread to wait on.
            new BackgroundTask(service, PlaybackService.artworkUrl).run();
            assertNull(PlaybackService.artwork);
        } finally {
            // Stopping both servers in finally releases their ports even when an assertion fails.
            https.stop(0);
            http.stop(0);
        }
    }

    @Test
    public void pauseReleasesLocksAfterAMinuteAndStopsAfterTwentyUnlessPlayingResumes() {
        start(PLAY + "}");
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld() && service.getWifiLock().isHeld());
        // A pause followed straight away by play cancels the pause timers: after 21 minutes both
        // locks are still held and the service has not stopped itself.
        update(PAUSE);
        update(PLAY + "}");
        idle(21 * 60);
        assertTrue(wake.isHeld() && service.getWifiLock().isHeld());
        assertFalse(shadowOf(service).isStoppedBySelf());
        update(PAUSE);
        PlaybackState s = state();
        // A paused state reports speed 0.0, and the middle action turns from Pause into Play.
        assertEquals(PlaybackState.STATE_PAUSED + " 0.0 Play", s.getState() + " " + s.getPlaybackSpeed() + " " + note().actions[1].title);
        idle(40);
        // A second pause 40 s in does not restart the countdown: 40 + 21 = 61 s after the first
        // pause, both locks are gone, so the one-minute release counts from the first pause.
        update(PAUSE);
        idle(21);
        assertFalse(wake.isHeld() || service.getWifiLock().isHeld());
        // 40 + 21 + 1178 = 1199 s after the first pause the service is still running; two more
        // seconds, 1201 s, pass the twenty-minute mark and it stops itself.
        idle(19 * 60 + 38);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void buttonsAndSessionCommandsReachThePage() throws Exception {
        MainActivity activity = TestSupport.genuine(Robolectric.buildActivity(MainActivity.class).setup().get());
        start(PLAY + "}");
        // mCbStub is the session's binder callback, reached by reflection so commands arrive as
        // they would from the system.
        ISessionCallback s = ReflectionHelpers.getField(service.getSession(), "mCbStub");
        interface Step { void run() throws Exception; }
        // commands and words pair by index. The fourth step pauses first so the middle action
        // reads Play, onStop maps to "pause", and a seek to 90500 ms becomes "seek:90.5" in
        // seconds.
        Step[] commands = {() -> note().actions[0].actionIntent.send(), () -> note().actions[1].actionIntent.send(),
                () -> note().actions[2].actionIntent.send(), () -> { update(PAUSE); note().actions[1].actionIntent.send(); },
                () -> s.onPause("p", 0, 0), () -> s.onNext("p", 0, 0), () -> s.onPrevious("p", 0, 0), () -> s.onPlay("p", 0, 0),
                () -> s.onStop("p", 0, 0), () -> s.onSeekTo("p", 0, 0, 90500)};
        String[] words = {"prev", "pause", "next", "play", "pause", "next", "prev", "play", "pause", "seek:90.5"};
        for (int i = 0; i < words.length; i++) {
            commands[i].run();
            // Every command reaches the page as a guarded call, so a page without window.__media
            // does nothing.
            assertEquals("window.__media&&window.__media('" + words[i] + "')", TestSupport.lastScript(activity));
        }
    }

    @Test
    public void finishingActivityStopsTheServiceWhoseDestroyCleansUp() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        start(PLAY + "}");
        // Recreating the activity, as on a configuration change, must not stop the service.
        activity.recreate();
        assertNull(shadowOf(app).getNextStoppedService());
        // Only a finishing activity's destroy asks the service to stop and clears playing.
        activity.get().finish();
        activity.destroy();
        assertFalse(PlaybackService.playing);
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // The pause sent before destroy would schedule a twenty-minute stop; the final idle shows
        // that destroy cancelled it.
        update(PAUSE);
        controller.destroy();
        // destroySession has no arguments, so the proxy records its key with a null value.
        assertTrue(sent.containsKey("destroySession"));
        assertFalse(wake.isHeld() || service.getWifiLock().isHeld());
        assertNull(PlaybackService.instance);
        assertFalse(PlaybackService.Companion.getStarted());
        // The service's control receiver must no longer be registered once it is destroyed.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == service.getControlReceiver()));
        idle(21 * 60);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
