/*
 * loadStartUrl picks the path: true loads LocalDevice.serverUrl into the activity's WebView. false
 * renders an inline dark, centred page with a fixed heading and the message from
 * LocalDevice.cachedDeviceInfo.
 */
package unnamed;

import android.webkit.WebView;

import io.github.zenritro.songdrop.MainActivity;

/**
 * Shows the engine's start page, or a readable failure page if the engine never answered.
 */
public final class StartPageLoader implements Runnable {
    public final MainActivity activity;
    public final boolean loadStartUrl;

    public StartPageLoader(MainActivity activity, boolean loadStartUrl) {
        this.activity = activity;
        this.loadStartUrl = loadStartUrl;
    }

    @Override
    public final void run() {
        // Does nothing once the activity is destroyed, so nothing is loaded into a destroyed
        // activity's WebView.
        if (!activity.isDestroyed()) {
            if (loadStartUrl) {
                WebView web = activity.web;
                // The web view must already be assigned; a null field is reported through
                // throwUninitializedProperty.
                if (web == null) AppUtil.throwUninitializedProperty("web");
                web.loadUrl(LocalDevice.serverUrl);
            } else {
                WebView web = activity.web;
                if (web == null) AppUtil.throwUninitializedProperty("web");
                String message = LocalDevice.cachedDeviceInfo;
                // With no engine message, the failure page shows a fixed timeout message
                // instead.
                if (message == null) message = "The engine did not answer in time.";
                // The base and history URLs are null and the page is given as UTF-8 text/html; it
                // fills the full viewport height, with its padding kept inside that height by
                // border-box sizing.
                web.loadDataWithBaseURL(null,
                        "\n        <html><body style=\"margin:0;background:#121212;color:#eee;font-family:sans-serif;"
                        + "display:flex;flex-direction:column;align-items:center;justify-content:center;"
                        + "height:100vh;text-align:center;padding:24px;box-sizing:border-box\">\n        "
                        + "<div style=\"font-size:22px;font-weight:700\">SongDrop could not start</div>"
                        + "<div style=\"margin-top:14px;font-size:14px;color:#aaa;max-width:420px;"
                        + "word-break:break-word\">" + message + "</div></body></html>",
                        "text/html", "utf-8", null);
            }
        }
    }
}
