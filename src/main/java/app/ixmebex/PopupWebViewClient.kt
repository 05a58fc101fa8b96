package app.ixmebex

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dravevio.chat.activities.MainActivity

/**
 * A window.open popup: the site's own hosts load in it; a Google sign-in link or an outside link
 * goes the main window's way, and the popup closes.
 */
class PopupWebViewClient(
    private val popupWebView: WebView,
    private val activity: MainActivity,
    private val chromeClient: MainWebChromeClient,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        if (!ChatWebViewClient(activity).shouldOverrideUrlLoading(view, request)) return false
        chromeClient.onCloseWindow(popupWebView)
        return true
    }
}
