/*
 * Gives the app's WebViews their behaviour, chosen by kind: 0 for MainActivity's page served from
 * the local server, 1 for the login activity. On the main page it marks the page ready and opens a
 * queued shared link when a local-server page finishes. It also clears playback state when the
 * renderer goes away, and sends top-level navigation to other hosts to other apps. On the login
 * page it injects a script that disables passkey sign-in, at page start and again at finish, then
 * tries to finish the login from cookies.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.zenritro.songdrop.MainActivity;
import io.github.zenritro.songdrop.PlaybackService;
import io.github.zenritro.songdrop.SpotifyLoginActivity;

public final class ActivityWebViewClient extends WebViewClient {
    /**
     * Cast to MainActivity for kind 0 and to the login activity otherwise, so pairing an activity
     * with the wrong kind throws ClassCastException in the hooks.
     */
    public final Activity activity;

    public ActivityWebViewClient(Activity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    /**
     * onPageFinished treats every value other than 0 as the login page; the other hooks fall back
     * to the WebViewClient default for values they don't handle.
     */
    public final int kind;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        switch (this.kind) {
            case 1: {
                AppUtil.checkNotNullParameter("view", view); AppUtil.checkNotNullParameter("url", url);
                // The script reports that the platform has no passkey support and wraps
                // navigator.credentials get and create. Any request with publicKey options is
                // rejected as NotAllowedError, and other requests pass through unchanged. Unless
                // mediation is conditional it also shows a note for 10 seconds, and the note's
                // fixed id stops a second copy appearing. Errors while patching are swallowed.
                String script = "\n(function () {\n  var NOTE = \"Passkeys can\\u2019t be used in SongDrop. Sign in with your password, a code Spotify emails you, or Continue with Apple, Google or Facebook.\";\n  function note() {\n    if (document.getElementById('tb-passkey-note')) return;\n    var d = document.createElement('div'); d.id = 'tb-passkey-note'; d.textContent = NOTE;\n    d.style.cssText = 'position:fixed;left:12px;right:12px;top:12px;z-index:2147483647;background:#1ed760;color:#000;font:600 14px -apple-system,Roboto,sans-serif;line-height:1.4;padding:12px 14px;border-radius:10px;box-shadow:0 6px 24px rgba(0,0,0,.5)';\n    (document.body || document.documentElement).appendChild(d); setTimeout(function () { d.remove(); }, 10000);\n  }\n  try {\n    if (window.PublicKeyCredential) {\n      PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable = function () { return Promise.resolve(false); };\n      PublicKeyCredential.isConditionalMediationAvailable = function () { return Promise.resolve(false); };\n    }\n    var c = navigator.credentials;\n    ['get', 'create'].forEach(function (k) {\n      if (!c || !c[k]) return;\n      var original = c[k].bind(c);\n      c[k] = function (o) {\n        if (o && o.publicKey) { if (o.mediation !== 'conditional') note(); return Promise.reject(new DOMException('Passkeys are not available in this window.', 'NotAllowedError')); }\n        return original(o);\n      };\n    });\n  } catch (e) {}\n})();\n";
                view.evaluateJavascript(script, null);
                return;
            } default: super.onPageStarted(view, url, bitmap); return;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (this.kind) {
            case 0: {
                AppUtil.checkNotNullParameter("view", view); AppUtil.checkNotNullParameter("url", url);
                String prefix = LocalDevice.serverUrl;
                AppUtil.checkNotNullParameter("prefix", prefix);
                // Only pages under the local server address count; any other finished page leaves
                // pageReady and the pending link untouched.
                if (url.startsWith(prefix)) {
                    MainActivity mainActivity = (MainActivity) this.activity;
                    // pageReady is set first, and the pending link is cleared before it is
                    // opened, so it opens only once.
                    mainActivity.pageReady = true;
                    String link = mainActivity.pendingLink;
                    if (link != null) { mainActivity.pendingLink = null; mainActivity.openSharedLink(link); }
                }
                return;
            } default: {
                SpotifyLoginActivity spotifyLoginActivity = (SpotifyLoginActivity) this.activity;
                AppUtil.checkNotNullParameter("view", view); AppUtil.checkNotNullParameter("url", url);
                // Runs again after the load, on top of the copy run at page start; wrapping the
                // already wrapped functions still rejects passkey requests.
                String script = "\n(function () {\n  var NOTE = \"Passkeys can\\u2019t be used in SongDrop. Sign in with your password, a code Spotify emails you, or Continue with Apple, Google or Facebook.\";\n  function note() {\n    if (document.getElementById('tb-passkey-note')) return;\n    var d = document.createElement('div'); d.id = 'tb-passkey-note'; d.textContent = NOTE;\n    d.style.cssText = 'position:fixed;left:12px;right:12px;top:12px;z-index:2147483647;background:#1ed760;color:#000;font:600 14px -apple-system,Roboto,sans-serif;line-height:1.4;padding:12px 14px;border-radius:10px;box-shadow:0 6px 24px rgba(0,0,0,.5)';\n    (document.body || document.documentElement).appendChild(d); setTimeout(function () { d.remove(); }, 10000);\n  }\n  try {\n    if (window.PublicKeyCredential) {\n      PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable = function () { return Promise.resolve(false); };\n      PublicKeyCredential.isConditionalMediationAvailable = function () { return Promise.resolve(false); };\n    }\n    var c = navigator.credentials;\n    ['get', 'create'].forEach(function (k) {\n      if (!c || !c[k]) return;\n      var original = c[k].bind(c);\n      c[k] = function (o) {\n        if (o && o.publicKey) { if (o.mediation !== 'conditional') note(); return Promise.reject(new DOMException('Passkeys are not available in this window.', 'NotAllowedError')); }\n        return original(o);\n      };\n    });\n  } catch (e) {}\n})();\n";
                view.evaluateJavascript(script, null);
                // Called after every finished load in this WebView, not only the last one.
                SpotifyLoginActivity.finishLoginFromCookies(spotifyLoginActivity);
                return;
            }
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (this.kind) {
            case 0: {
                AppUtil.checkNotNullParameter("view", view); AppUtil.checkNotNullParameter("detail", detail);
                // didCrash is false when the system killed the renderer, for example to reclaim
                // memory, and true for a crash; the value is only logged.
                boolean crashed = detail.didCrash();
                Log.w("SongDrop", "web view process gone (crashed=" + crashed + ")");
                PlaybackService.playing = false;
                PlaybackService service = PlaybackService.instance;
                if (service != null) {
                    // Action 4 reaches PlaybackTask's default branch, which refreshes the media
                    // session on the main thread; nothing is posted when no service instance
                    // exists.
                    new Handler(Looper.getMainLooper()).post(new PlaybackTask(service, 4));
                }
                MainActivity mainActivity = (MainActivity) this.activity;
                mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 1));
                // Returning true tells the system the app has handled the lost renderer, so the
                // app process is not killed; this WebView must not be used again.
                return true;
            } default: return super.onRenderProcessGone(view, detail);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 0: {
                AppUtil.checkNotNullParameter("view", view); AppUtil.checkNotNullParameter("request", request);
                String host = request.getUrl().getHost();
                if (request.isForMainFrame() && !AppUtil.areEqual(host, "127.0.0.1") && !AppUtil.areEqual(host, "localhost")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(request.getUrl());
                        this.activity.startActivity(intent);
                    } catch (Throwable unused) {}
                    // true cancels the in-WebView load even when starting the activity threw and
                    // the error was swallowed.
                    return true;
                }
                return false;
            } default: return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
