/*
 * Robolectric tests for MainActivity's jobs and the helpers it joins: engine start-up, the start
 * and failure pages, device info, shared links, back, uploads, navigation, renderer loss and call
 * mode. Each test builds a fresh activity and passes it through TestSupport.genuine. The tests
 * then call the activity's callbacks directly. They read what reached the page from
 * TestSupport.lastScript or the WebView shadow. Work posted to the main looper runs only when a
 * test idles it, which is why several tests do so before asserting.
 */
package io.github.zenritro.songdrop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import unnamed.*;

/** The main screen's jobs, run as MainActivity joins them, behind the signature check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.ChooserResult.class)
public class MainScreenTest {
    /** Robolectric has no WebView provider to parse a chooser result; this stands in for it (one picked file). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        public static Uri[] parseResult(int code, Intent data) {
            // A RESULT_OK with data gives a one-file array; any other result gives null, as a
            // cancelled chooser would.
            return code == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    Context c;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = TestSupport.genuine(controller.get());
        c = a.getApplicationContext();
    }

    @After
    public void tearDown() {
        // These are static, so they outlive each test instance; clearing them stops one test's
        // state from leaking into the next.
        MainActivity.instance = null;
        LocalDevice.cachedDeviceInfo = null;
        PlaybackService.instance = null;
        PlaybackService.playing = false;
    }

    String page() {
        return shadowOf(a.web).getLastLoadDataWithBaseURL().data;
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    WebViewClient client() {
        return shadowOf(a.web).getWebViewClient();
    }

    @Test
    public void engineStartsAndTheStartPageLoads() throws Exception {
        Thread engine = TestSupport.startEngine(c);
        try {
            File music = c.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            for (File dir : new File[]{new File(c.getFilesDir(), "data"), new File(music, "Downloads"),
                    new File(music, "Local Files"), new File(c.getCacheDir(), "audio")}) assertTrue(dir.isDirectory());
            // The check runs on its own thread and is joined. Its runOnUiThread then posts
            // StartPageLoader, which only runs once the main looper is idled.
            Thread check = new Thread(new LicenseCheckTask(a, 0));
            check.start();
            check.join();
            shadowOf(Looper.getMainLooper()).idle();
            // Loading serverUrl shows that the loader saw the engine answer before the one-minute
            // deadline.
            assertEquals(LocalDevice.serverUrl, shadowOf(a.web).getLastLoadedUrl());
        } finally {
            TestSupport.stopEngine(engine);
        }
    }

    @Test
    public void staticTreeIsExtractedAgainOnlyWhenTheStampDiffers() throws Exception {
        // The stamp holds "<versionName>-<lastUpdateTime>", as the assertion below checks.
        File index = new File(LocalDevice.prepareStaticEngine(c), "index.html"), stamp = new File(c.getFilesDir(), "engine/static.stamp");
        String asset = Files.readString(index.toPath()), key = Files.readString(stamp.toPath());
        assertEquals("1.0-" + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime, key);
        // The edited file survives the next call because the stamp still matches, which shows that
        // a matching stamp skips extraction.
        Files.writeString(index.toPath(), "changed");
        LocalDevice.prepareStaticEngine(c);
        assertEquals("changed", Files.readString(index.toPath()));
        // A different stamp forces extraction again, which restores the asset and writes the
        // current key back.
        Files.writeString(stamp.toPath(), "0.9-1");
        LocalDevice.prepareStaticEngine(c);
        assertEquals(asset, Files.readString(index.toPath()));
        assertEquals(key, Files.readString(stamp.toPath()));
    }

    @Test
    public void failedEngineAndLateEngineShowTheFailurePage() throws Exception {
        TestSupport.sign(c, "0102");
        // Holding loopback port 8778, the port EngineTask gives the engine, makes the engine fail.
        // The socket stays open until run returns.
        try (ServerSocket taken = new ServerSocket(8778, 1, InetAddress.getByName("127.0.0.1"))) {
            new EngineTask(0, c).run();
        }
        assertEquals("The engine failed to start.", LocalDevice.cachedDeviceInfo);
        // Run on the main thread with cachedDeviceInfo already set, the wait loop never starts.
        // runOnUiThread then runs the loader at once with answered false.
        new LicenseCheckTask(a, 0).run();
        assertTrue(page().contains(">The engine failed to start.</div>"));
        LocalDevice.cachedDeviceInfo = null;
        // With no status message and no answer, the loader shows the timeout text instead.
        new StartPageLoader(a, false).run();
        assertTrue(page().contains(">The engine did not answer in time.</div>"));
        // Once the activity is destroyed, even a true answer loads nothing.
        controller.pause().stop().destroy();
        new StartPageLoader(a, true).run();
        assertNull(shadowOf(a.web).getLastLoadedUrl());
    }

    @Test
    public void deviceInfoNamesTheDeviceAndKeepsTheVaultKey() throws Exception {
        TestSupport.sign(c, "0102");
        // "samsung" with model "SM-S918B" becomes "Samsung SM-S918B". A model that already begins
        // with "Samsung" is used as it stands, as the second build shows.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-S918B");
        JSONObject info = new JSONObject(LocalDevice.buildDeviceInfoJson(c));
        assertEquals("1.0", info.getString("SPOTDESK_APP_VERSION"));
        assertEquals("1", info.getString("SPOTDESK_APP_BUILD"));
        assertTrue(info.getString("SPOTDESK_DEVICE_ID").matches("[0-9a-f]{32}"));
        assertEquals("Samsung SM-S918B", info.getString("SPOTDESK_DEVICE_NAME"));
        assertEquals(AppUtil.getSignatureDigest(c), info.getString("SPOTDESK_CERT_SHA256"));
        assertTrue(new JSONObject(info.getString("SPOTDESK_INTEGRITY")).has("why"));
        // Kind "file" and a 33-byte vault.key match the tag-0 layout that AppUtil.readVaultKeyFile
        // reads: one tag byte, then 32 raw bytes, which give 64 hex digits.
        assertEquals("file", info.getString("SPOTDESK_VAULT_KIND"));
        File vault = new File(c.getNoBackupFilesDir(), "vault.key");
        assertEquals(33, vault.length());
        ShadowBuild.setModel("Samsung Galaxy S23");
        JSONObject again = new JSONObject(LocalDevice.buildDeviceInfoJson(c));
        assertEquals("Samsung Galaxy S23", again.getString("SPOTDESK_DEVICE_NAME"));
        // The second build returns the same key, so the stored file is read back rather than
        // replaced.
        assertEquals(info.getString("SPOTDESK_VAULT_KEY"), again.getString("SPOTDESK_VAULT_KEY"));
        assertTrue(info.getString("SPOTDESK_VAULT_KEY").matches("[0-9a-f]{64}"));
        // Two bytes fit neither vault layout, so the key is left out. The file is not rewritten
        // either, because its length stays 2.
        Files.write(vault.toPath(), new byte[]{7, 7});
        assertFalse(new JSONObject(LocalDevice.buildDeviceInfoJson(c)).has("SPOTDESK_VAULT_KEY"));
        assertEquals(2, vault.length());
    }

    @Test
    public void sharedLinkIsHeldUntilThePageFinishes() {
        // Only the latest share that has a link is held; a share with no link does not clear it.
        a.onNewIntent(share("hear https://first.example/1"));
        a.onNewIntent(share("hear https://open.spotify.com/track/a\"b now"));
        a.onNewIntent(share("no link"));
        assertEquals("https://open.spotify.com/track/a\"b", a.pendingLink);
        // A page finish for any URL other than the server page sends nothing.
        client().onPageFinished(a.web, "about:blank");
        assertNull(TestSupport.lastScript(a));
        client().onPageFinished(a.web, LocalDevice.serverUrl);
        // The link is embedded as a JSON string, so its quote and slashes arrive escaped.
        assertEquals("window.__open && window.__open(\"https:\\/\\/open.spotify.com\\/track\\/a\\\"b\")", TestSupport.lastScript(a));
        // "x" marks the last script. The finish below and the share with no link must not replace
        // it, which shows the held link was cleared once delivered.
        a.web.evaluateJavascript("x", null);
        client().onPageFinished(a.web, LocalDevice.serverUrl + "app");
        a.onNewIntent(share("no link"));
        assertEquals("x", TestSupport.lastScript(a));
        // Once the page has finished loading, a new link is sent at once instead of being held.
        a.onNewIntent(share("https://c.example/2"));
        assertEquals("window.__open && window.__open(\"https:\\/\\/c.example\\/2\")", TestSupport.lastScript(a));
    }

    @Test
    public void backAsksThePage() {
        a.onBackPressed();
        // The page decides: only an exact true answer keeps the task in front.
        assertEquals("(window.__back&&window.__back())===true", TestSupport.lastScript(a));
        ValueCallback<String> answer = shadowOf(a.web).getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("true");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        answer.onReceiveValue("null");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // This activity does not go through TestSupport.genuine. It ignores shared links and moves
        // to the back without asking the page.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        refused.onNewIntent(share("https://c.example/2"));
        refused.onBackPressed();
        assertNull(refused.pendingLink);
        assertTrue(shadowOf(refused).isTaskMovedToBack());
    }

    @Test
    public void uploadResultReachesThePageOnce() {
        Uri[][] got = new Uri[3][];
        int[] calls = new int[2];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        // A second chooser request while one is open answers the first callback with null,
        // releasing it before a file picker opens for the second.
        assertTrue(chrome.onShowFileChooser(a.web, v -> { calls[0]++; got[0] = (Uri[]) v; }, params));
        assertTrue(chrome.onShowFileChooser(a.web, v -> { calls[1]++; got[1] = (Uri[]) v; }, params));
        assertEquals(1, calls[0]);
        assertNull(got[0]);
        ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(41, opened.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, opened.intent.getAction());
        assertTrue(opened.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", opened.intent.getType());
        Uri song = Uri.parse("content://files/song.mp3");
        shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().setData(song));
        // The same result delivered again must not reach the callback, so calls[1] stays 1.
        shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(1, calls[1]);
        assertArrayEquals(new Uri[]{song}, got[1]);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void otherHostsOpenInTheBrowser() {
        // A main-frame load to another host is handed to the browser and consumed. The engine on
        // 8778, under either loopback name, stays in the WebView, and subresource loads are never
        // diverted.
        assertTrue(client().shouldOverrideUrlLoading(a.web, request("https://open.spotify.com/x", true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://open.spotify.com/x", view.getDataString());
        assertFalse(client().shouldOverrideUrlLoading(a.web, request("http://127.0.0.1:8778/a", true)));
        assertFalse(client().shouldOverrideUrlLoading(a.web, request("http://localhost:8778/a", true)));
        assertFalse(client().shouldOverrideUrlLoading(a.web, request("https://cdn.example/a.js", false)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void goneRendererClearsPlayingAndRecreates() {
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        PlaybackService.playing = true;
        WebView old = a.web;
        // Returning true tells the WebView the crash was handled. After idling, the test checks
        // that playing is cleared, notification 7 is posted, the activity is recreated and the old
        // WebView is destroyed.
        assertTrue(client().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertFalse(PlaybackService.playing);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(c.getSystemService(NotificationManager.class)).getNotification(7));
        assertNotSame(a, controller.get());
        assertTrue(shadowOf(old).wasDestroyCalled());
    }

    @Test
    public void callOverIsToldOnlyAfterACall() {
        ModeFlag flag = new ModeFlag();
        AudioModeListener listener = new AudioModeListener(flag, a);
        listener.onModeChanged(0);
        // Mode 2 is the in-call audio mode. Leaving mode 0 without a call before it announces
        // nothing.
        listener.onModeChanged(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(TestSupport.lastScript(a));
        listener.onModeChanged(0);
        // After the call ends, the page is told only when a full 1500 ms have passed, not 1 ms
        // sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertNull(TestSupport.lastScript(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("window.__callOver&&window.__callOver()", TestSupport.lastScript(a));
    }
}
