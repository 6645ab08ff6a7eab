/*
 * Lets the login WebView open pop-up windows. Each new window becomes a WebView in a full-screen
 * dialog that takes the main view's user agent and accepts third-party cookies. It is handed back
 * to the caller through WebViewTransport. Page load progress is shown in the activity's progress
 * bar.
 */
package unnamed

import android.app.Dialog
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import io.github.zenritro.songdrop.SpotifyLoginActivity

class SpotifyLoginChromeClient(val activity: SpotifyLoginActivity, val cookieManager: CookieManager) : WebChromeClient() {
    /**
     * The popup is placed into the transport and sendToTarget is called so the opener can load the
     * new window into it. Returning true tells WebView that the window was created.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val popupWebView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.userAgentString = activity.webView.settings.userAgentString
            cookieManager.setAcceptThirdPartyCookies(this, true)
            webViewClient = WebViewClient()
        }

        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar).apply {
            setContentView(popupWebView)
            setOnDismissListener(LoginDismissListener(popupWebView, activity))
        }

        popupWebView.webChromeClient = ChromeClient(1, dialog)

        dialog.show()
        (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) = activity.progressBar.let {
        it.progress = newProgress
        // The bar stays visible until progress reaches 100 and is then hidden.
        it.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }
}
