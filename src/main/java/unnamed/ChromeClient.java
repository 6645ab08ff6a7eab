/*
 * Supplies WebChromeClient hooks chosen by kind: kind 0 serves MainActivity and kind 1 a Dialog,
 * each passed in as target. Kind 0 opens the system file picker for page uploads and keeps the
 * page's callback in the activity's uploadCb. Kind 1 dismisses its dialog when the page closes its
 * window. Kinds a hook does not handle get the default behaviour.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.github.zenritro.songdrop.MainActivity;

import java.util.Objects;

public final class ChromeClient extends WebChromeClient {
    /**
     * MainActivity for kind 0 and Dialog for kind 1; each hook casts it, so a mismatched target
     * throws ClassCastException.
     */
    public final Object target;

    public ChromeClient(int kind, Object target) {
        this.kind = kind; this.target = target;
    }

    public final int kind;

    @Override
    public boolean onConsoleMessage(ConsoleMessage m) {
        switch (this.kind) {
            case 0: {
                // Console messages are read and consumed without being logged.
                AppUtil.checkNotNullParameter("m", m);
                ConsoleMessage.MessageLevel messageLevel = m.messageLevel();
                m.message();
                String sourceId = m.sourceId();
                AppUtil.checkNotNullExpressionValue("sourceId(...)", sourceId);
                int lastIndexOf = sourceId.lastIndexOf('/', sourceId.length() - 1);
                if (lastIndexOf != -1) {
                    String substring = sourceId.substring(lastIndexOf + 1, sourceId.length());
                    AppUtil.checkNotNullExpressionValue("substring(...)", substring);
                }
                m.lineNumber();
                Objects.toString(messageLevel);
                // Returning true tells the WebView that the message has been handled.
                return true;
            } default: return super.onConsoleMessage(m);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback callback, WebChromeClient.FileChooserParams params) {
        switch (this.kind) {
            case 0: {
                AppUtil.checkNotNullParameter("view", view); AppUtil.checkNotNullParameter("callback", callback); AppUtil.checkNotNullParameter("params", params);
                MainActivity mainActivity = (MainActivity) this.target;
                ValueCallback cb = mainActivity.uploadCb;
                // A callback still waiting from an earlier chooser is answered with null, which
                // counts as cancelled, before the new callback replaces it.
                if (cb != null) cb.onReceiveValue(null);
                mainActivity.uploadCb = callback;
                try {
                    Intent intent = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").setType("*/*");
                    // The picked file comes back to the activity's onActivityResult under request
                    // code 41.
                    mainActivity.startActivityForResult(intent, 41);
                    return true;
                } catch (Exception unused) {
                    // If no picker can be started, the stored callback is dropped, and false tells
                    // the WebView that no chooser was shown.
                    mainActivity.uploadCb = null; return false;
                }
            } default: return super.onShowFileChooser(view, callback, params);
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        switch (this.kind) {
            case 1: {
                AppUtil.checkNotNullParameter("window", window);
                ((Dialog) this.target).dismiss();
                return;
            } default: super.onCloseWindow(window); return;
        }
    }
}
