/*
 * Dialog dismiss listener that destroys the login WebView and then calls
 * SpotifyLoginActivity.finishLoginFromCookies for the activity it holds.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.WebView;

import io.github.zenritro.songdrop.SpotifyLoginActivity;

public final class LoginDismissListener
implements DialogInterface.OnDismissListener {
    public final WebView webView;
    public final SpotifyLoginActivity activity;

    public LoginDismissListener(WebView webView, SpotifyLoginActivity spotifyLoginActivity) {
        this.webView = webView;
        this.activity = spotifyLoginActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The WebView is destroyed before login is finished, so nothing may use it after the
        // dialog is dismissed.
        this.webView.destroy();
        SpotifyLoginActivity.finishLoginFromCookies(this.activity);
    }
}
