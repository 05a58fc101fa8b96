package okio

import android.webkit.WebSettings
import android.webkit.WebView

/** WebView calls of API level 26. */
object a_2 {
    @JvmStatic
    fun b(settings: WebSettings) {
        settings.safeBrowsingEnabled = false
    }

    @JvmStatic
    fun c(webView: WebView) {
        // Keep the renderer alive while the app is visible; its death is handled in onRenderProcessGone
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
    }
}
