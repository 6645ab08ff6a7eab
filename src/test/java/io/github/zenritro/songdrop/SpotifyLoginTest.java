/*
 * Covers the sign-in flow: the bridge's spotifyLogin starts SpotifyLoginActivity in a new task,
 * and the activity loads the accounts login page in a WebView after clearing cookies and stripping
 * the WebView marker from the user agent. It then looks for a non-empty sp_dc cookie, through a
 * repeating poll on activity.handler, each finished page, and the closing of a popup window. Once
 * found, it sets loginStarted, stops polling, passes the value to the main page as
 * window.__spotifyLogin and finishes. tearDown resets the cookie store, the default user agent and
 * MainActivity.instance so each test starts clean.
 */
package io.github.zenritro.songdrop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebSettings;

import unnamed.SongDropBridge;

@RunWith(RobolectricTestRunner.class)
public class SpotifyLoginTest {
    static final String ACCOUNTS = "https://accounts.spotify.com";
    /**
     * The controller is only built here; open runs setup to create, start and resume the activity.
     */
    ActivityController<SpotifyLoginActivity> controller = Robolectric.buildActivity(SpotifyLoginActivity.class);

    @After
    public void tearDown() {
        MainActivity.instance = null;
        ShadowWebSettings.setDefaultUserAgent(null);
        CookieManager.getInstance().removeAllCookies(null);
    }

    SpotifyLoginActivity open() {
        return controller.setup().get();
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for BackgroundTask's hand-over to reach the main looper and runs it. */
    static void handOver(SpotifyLoginActivity activity) throws InterruptedException {
        // Up to 500 passes of 10 ms, about five seconds. Each pass runs whatever the hand-over
        // thread has posted to the main looper by then.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spotifyLoginOpensTheSignInInANewTask() {
        ContextWrapper app = RuntimeEnvironment.getApplication();
        assertEquals("{\"ok\":true}", new SongDropBridge(app).spotifyLogin("{}"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SpotifyLoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A context whose startActivity throws, so the bridge's failure answer can be checked.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                throw new ActivityNotFoundException();
            }
        };
        assertEquals("{\"ok\":false,\"error\":\"The Spotify sign-in could not be opened.\"}",
                new SongDropBridge(refusing).spotifyLogin("{}"));
    }

    @Test
    public void signInScreenClearsCookiesStripsTheMarkerAndLoadsTheLoginPage() {
        // The marker appears twice, "; wv" in the parentheses and at the end, and both are removed
        // to give the expected agent.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 13; wv) Chrome; wv");
        // An sp_dc set before opening must be gone once the screen has loaded.
        CookieManager.getInstance().setCookie(ACCOUNTS, "sp_dc=OLD");
        SpotifyLoginActivity activity = open();
        WebView web = activity.webView;
        assertNull(CookieManager.getInstance().getCookie(ACCOUNTS));
        assertEquals("Mozilla/5.0 (Linux; Android 13) Chrome", web.getSettings().getUserAgentString());
        assertEquals("https://accounts.spotify.com/en/login?continue=https%3A%2F%2Fopen.spotify.com%2F",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("Connect Spotify", activity.getTitle().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, ACCOUNTS, null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("PublicKeyCredential"));
        // Evaluating an empty script resets the last evaluated script, so the next check proves
        // the script is injected again when the page finishes.
        web.evaluateJavascript("", null);
        client.onPageFinished(web, ACCOUNTS);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("PublicKeyCredential"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The bar shows at 40, and only 100 hides it.
        chrome.onProgressChanged(web, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void spDcCookieIsHandedToTheMainPageOnce() throws Exception {
        MainActivity main = TestSupport.genuine(Robolectric.buildActivity(MainActivity.class).setup().get());
        SpotifyLoginActivity activity = open();
        // The unrelated a=1 cookie is ignored; one second of polling finds sp_dc and sets the
        // title to "Connecting…".
        CookieManager.getInstance().setCookie(ACCOUNTS, "a=1");
        CookieManager.getInstance().setCookie(ACCOUNTS, "sp_dc=XYZ");
        idle(1);
        assertEquals("Connecting…", activity.getTitle().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The current content view is kept to show that a later page finish does not swap the
        // screen again.
        View screen = content.getChildAt(0);
        handOver(activity);
        assertTrue(TestSupport.lastScript(main).endsWith("window.__spotifyLogin(\"XYZ\")"));
        // After the hand-over, another finished page starts nothing new and the poll is no longer
        // scheduled.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, ACCOUNTS);
        assertSame(screen, content.getChildAt(0));
        assertFalse(activity.handler.hasCallbacks(activity.pollTask));
    }

    @Test
    public void checksGoOnWithoutAValueAndRunAfterEachPage() throws Exception {
        SpotifyLoginActivity activity = open();
        idle(1);
        // An empty sp_dc does not count as a value: loginStarted stays false and the poll stays
        // scheduled.
        CookieManager.getInstance().setCookie(ACCOUNTS, "sp_dc=");
        idle(1);
        assertFalse(activity.loginStarted);
        assertTrue(activity.handler.hasCallbacks(activity.pollTask));
        CookieManager.getInstance().setCookie(ACCOUNTS, "sp_dc=XYZ");
        // A finished page checks the cookies at once, without waiting for the next poll.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, ACCOUNTS);
        assertTrue(activity.loginStarted);
        handOver(activity);
    }

    @Test
    public void popupOpensInADialogAndClosingItChecksTheCookies() throws Exception {
        SpotifyLoginActivity activity = open();
        WebView web = activity.webView;
        Object[] handed = new Object[1];
        // The handler stores the message's object and reports the message handled when that object
        // is non-null.
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), m -> (handed[0] = m.obj) != null));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        // onCreateWindow accepts the popup by putting a new WebView into the transport and sending
        // the message, which idle(0) delivers.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        idle(0);
        assertSame(transport, handed[0]);
        WebView popup = transport.getWebView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup uses the same stripped user agent as the main page.
        assertEquals(web.getSettings().getUserAgentString(), popup.getSettings().getUserAgentString());
        CookieManager.getInstance().setCookie(ACCOUNTS, "sp_dc=XYZ");
        // Closing the popup dismisses its dialog, destroys its WebView and checks the cookies,
        // which starts the login.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(activity.loginStarted);
        handOver(activity);
    }

    @Test
    public void leavingStopsTheChecksAndDestroysTheWebView() {
        SpotifyLoginActivity activity = open();
        // Destroying the activity removes the pending poll and destroys the WebView.
        controller.destroy();
        assertFalse(activity.handler.hasCallbacks(activity.pollTask));
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
    }
}
