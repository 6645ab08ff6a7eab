/*
 * Hosts the app's single full-screen WebView, but only after checking the app signature; on a
 * mismatch it shows just a plain error text. onCreate configures the WebView, exposes a Java
 * bridge, shows an inline splash page and starts the background engine and license threads. Shared
 * links from the launch intent and from later intents go through openSharedLink, which either
 * calls the page's window.__open or holds the link in pendingLink until pageReady is true. Back
 * presses and file-chooser results are also passed to the page, and onDestroy undoes the listener,
 * service and WebView setup.
 */
package io.github.zenritro.songdrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;

import unnamed.ActivityWebViewClient;
import unnamed.AppUtil;
import unnamed.AudioModeListener;
import unnamed.ChromeClient;
import unnamed.CollectionJoiner;
import unnamed.EngineTask;
import unnamed.Failure;
import unnamed.FunctionAdapter;
import unnamed.IntRange;
import unnamed.JsResultCallback;
import unnamed.LicenseCheckTask;
import unnamed.LocalDevice;
import unnamed.ModeFlag;
import unnamed.SongDropBridge;

public final class MainActivity extends Activity {
    /**
     * Set only after the signature check passes. onDestroy clears it only while it still points at
     * this activity, so a newer activity that has already replaced it keeps its slot.
     */
    public static volatile MainActivity instance;

    public WebView web;
    /**
     * Holds at most one link; a second link that arrives before the page is ready overwrites the
     * first.
     */
    public String pendingLink;
    public boolean pageReady;
    /**
     * Callback for a pending file-chooser request; onActivityResult hands it the result once and
     * then drops it.
     */
    public ValueCallback<Uri[]> uploadCb;
    /**
     * True once the signature check fails. The WebView is never created in that case, so the back
     * and new-intent handlers test this before touching web.
     */
    public boolean genuineFail;
    public AudioModeListener modeListener;

    public final void openSharedLink(final String link) {
        // Before pageReady the link is stored rather than sent, because the page script may not
        // define __open yet.
        if (!this.pageReady) {
            this.pendingLink = link;
            return;
        }
        WebView webView = this.web;
        if (webView == null) {
            AppUtil.throwUninitializedProperty("web");
            throw null;
        }
        // JSONObject.quote turns the link into a JavaScript string literal, so quotes or
        // backslashes cannot break out of the call; for example, the link a"b is passed as "a\"b".
        // The __open guard makes the call do nothing if the page lacks that function.
        webView.evaluateJavascript("window.__open && window.__open(" + JSONObject.quote(link) + ")", null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 41 is treated as a file-chooser answer; every other code goes to the
        // default handling.
        if (requestCode != 41) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        ValueCallback<Uri[]> valueCallback = this.uploadCb;
        if (valueCallback != null) {
            // parseResult converts the result code and intent into the Uri array the WebView
            // callback expects.
            Uri[] parseResult = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            valueCallback.onReceiveValue(parseResult);
        }
        // Cleared even when no callback was waiting, so a stale callback is never answered twice.
        this.uploadCb = null;
    }

    @Override
    public final void onBackPressed() {
        // In the not-genuine state there is no page to ask, so the task is moved to the background
        // instead of finishing.
        if (this.genuineFail) {
            moveTaskToBack(true);
            return;
        }
        WebView webView = this.web;
        if (webView == null) {
            AppUtil.throwUninitializedProperty("web");
            throw null;
        }
        // The expression is true only when the page defines __back and it returns exactly true.
        // The stringified result goes to JsResultCallback, which decides what happens next.
        webView.evaluateJavascript("(window.__back&&window.__back())===true", new JsResultCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object createFailure;
        // Compares the app's signature digest with the expected one; any failure counts as not genuine.
        try {
            String signatureDigest = AppUtil.getSignatureDigest(this);
            // The expected value is the strings FunctionAdapter(3) yields for 0 through 31, joined
            // with no separator. On success, createFailure is a Boolean that is true when the
            // digests differ.
            createFailure = !signatureDigest.equals(CollectionJoiner.joinToString(new IntRange(0, 31, 1), "", null, null, new FunctionAdapter(3), 30));
        } catch (Throwable th) {
            // An exception while reading the digest is wrapped rather than thrown, so the check
            // below still runs.
            createFailure = new Failure(th);
        }
        // A Failure maps to true, so an unreadable signature is treated the same as a wrong one.
        if (((Boolean) (createFailure instanceof Failure ? Boolean.TRUE : createFailure)).booleanValue()) {
            this.genuineFail = true;
            TextView textView = new TextView(this);
            textView.setText("This copy of SongDrop isn't genuine.");
            textView.setTextColor(-1);
            textView.setBackgroundColor(-15592942);
            textView.setTextSize(20.0f);
            textView.setGravity(17);
            // Returning here leaves instance unset and web null; the other handlers rely on
            // genuineFail to avoid touching that null.
            setContentView(textView);
            return;
        }
        instance = this;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioManager audioManager = getSystemService(AudioManager.class);
            if (audioManager != null) {
                ModeFlag modeFlag = new ModeFlag();
                // The flag's starting value comes from the current audio mode, and the listener
                // receives that flag.
                modeFlag.value = audioManager.getMode() != AudioManager.MODE_NORMAL;
                AudioModeListener audioModeListener = new AudioModeListener(modeFlag, this);
                audioManager.addOnModeChangedListener(getMainExecutor(), audioModeListener);
                // Kept so onDestroy can unregister the same listener object.
                this.modeListener = audioModeListener;
            }
        }
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // Asked only on API 33 and above, and only while the permission check does not report
            // it as granted.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        // WebView remote debugging follows the app's debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebView webView = new WebView(this);
        webView.setBackgroundColor(-15592942);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts cannot read local files or content URIs through this WebView.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A fixed text zoom keeps the page layout independent of the system font scale.
        settings.setTextZoom(100);
        // The suffix lets the page detect that it is running inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + " SongDropAndroid");
        Context applicationContext = getApplicationContext();
        AppUtil.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
        // The bridge gets the application context rather than this activity, so it does not keep
        // the activity alive. Page scripts reach it under the name SpotdeskAndroid.
        webView.addJavascriptInterface(new SongDropBridge(applicationContext), "SpotdeskAndroid");
        webView.setWebViewClient(new ActivityWebViewClient(this, 0));
        webView.setWebChromeClient(new ChromeClient(0, this));
        this.web = webView;
        setContentView(webView);
        String extractSharedUrl = AppUtil.extractSharedUrl(getIntent());
        if (extractSharedUrl != null) {
            this.pendingLink = extractSharedUrl;
            // Clearing the action stops the same launch intent from being treated as a share again
            // when getIntent() is read later.
            getIntent().setAction(null);
        }
        // Inline splash page with an animated logo; its hint text fades in after 7 seconds through
        // the CSS animation delay.
        webView.loadDataWithBaseURL(null, "\n        <html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>body{margin:0;height:100vh;display:grid;place-items:center;background:#121212}#h{position:fixed;left:0;right:0;bottom:14vh;padding:0 28px;text-align:center;color:#8a8a8a;font:13px -apple-system,Roboto,sans-serif;opacity:0;animation:f .5s 7s forwards}@keyframes f{to{opacity:1}}</style></head><body>\n        <svg viewBox=\"236 236 552 552\" width=\"132\" height=\"132\" aria-label=\"SongDrop\"><rect x=\"266\" y=\"266\" width=\"492\" height=\"492\" rx=\"120\" fill=\"none\" stroke=\"#1ED760\" stroke-width=\"60\"/><rect x=\"372\" y=\"437\" width=\"60\" height=\"150\" rx=\"30\" fill=\"#1ED760\"><animate attributeName=\"height\" values=\"150;250;110;150\" calcMode=\"spline\" keyTimes=\"0;.33;.66;1\" keySplines=\".4 0 .6 1;.4 0 .6 1;.4 0 .6 1\" dur=\"1.3s\" repeatCount=\"indefinite\" begin=\"0s\"/><animate attributeName=\"y\" values=\"437;387;457;437\" calcMode=\"spline\" keyTimes=\"0;.33;.66;1\" keySplines=\".4 0 .6 1;.4 0 .6 1;.4 0 .6 1\" dur=\"1.3s\" repeatCount=\"indefinite\" begin=\"0s\"/></rect><rect x=\"482\" y=\"366\" width=\"60\" height=\"292\" rx=\"30\" fill=\"#1ED760\"><animate attributeName=\"height\" values=\"292;190;340;292\" calcMode=\"spline\" keyTimes=\"0;.33;.66;1\" keySplines=\".4 0 .6 1;.4 0 .6 1;.4 0 .6 1\" dur=\"1.3s\" repeatCount=\"indefinite\" begin=\"-.45s\"/><animate attributeName=\"y\" values=\"366;417;342;366\" calcMode=\"spline\" keyTimes=\"0;.33;.66;1\" keySplines=\".4 0 .6 1;.4 0 .6 1;.4 0 .6 1\" dur=\"1.3s\" repeatCount=\"indefinite\" begin=\"-.45s\"/></rect><rect x=\"592\" y=\"406\" width=\"60\" height=\"212\" rx=\"30\" fill=\"#1ED760\"><animate attributeName=\"height\" values=\"212;320;150;212\" calcMode=\"spline\" keyTimes=\"0;.33;.66;1\" keySplines=\".4 0 .6 1;.4 0 .6 1;.4 0 .6 1\" dur=\"1.3s\" repeatCount=\"indefinite\" begin=\"-.9s\"/><animate attributeName=\"y\" values=\"406;352;437;406\" calcMode=\"spline\" keyTimes=\"0;.33;.66;1\" keySplines=\".4 0 .6 1;.4 0 .6 1;.4 0 .6 1\" dur=\"1.3s\" repeatCount=\"indefinite\" begin=\"-.9s\"/></rect></svg><div id=\"h\">The first start takes a little longer.</div></body></html>", "text/html", "utf-8", null);
        // The engine thread is started only once per process.
        synchronized (LocalDevice.INSTANCE) {
            if (!LocalDevice.started) {
                LocalDevice.started = true;
                Context applicationContext2 = getApplicationContext();
                new Thread(new EngineTask(0, applicationContext2), "songdrop-engine").start();
            }
        }
        // Unlike the engine thread, a license-check thread starts on every onCreate of a genuine
        // activity.
        new Thread(new LicenseCheckTask(this, 0)).start();
    }

    @Override
    public final void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AudioModeListener audioModeListener = this.modeListener;
            // Nothing is removed if no listener was registered.
            if (audioModeListener != null) {
                AudioManager audioManager = getSystemService(AudioManager.class);
                if (audioManager != null) {
                    audioManager.removeOnModeChangedListener(audioModeListener);
                }
            }
        }
        // Playback stops only when the activity is really finishing, not when it is recreated for
        // a configuration change.
        if (isFinishing()) {
            PlaybackService.playing = false;
            stopService(new Intent(this, PlaybackService.class));
        }
        WebView webView = this.web;
        if (webView != null) {
            // web is null in the not-genuine case, hence the check.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        AppUtil.checkNotNullParameter("intent", intent);
        super.onNewIntent(intent);
        // A not-genuine activity has no page, so shared links are ignored.
        if (this.genuineFail) {
            return;
        }
        // setIntent makes later getIntent() calls return this newest intent.
        setIntent(intent);
        String extractSharedUrl = AppUtil.extractSharedUrl(intent);
        if (extractSharedUrl != null) {
            intent.setAction(null);
            openSharedLink(extractSharedUrl);
        }
    }
}
