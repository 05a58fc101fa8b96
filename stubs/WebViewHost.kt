/*
 * The host's WebView network part, not the app: Robolectric's WebView records what the app loads
 * but fetches and renders nothing. This plays the rest for the main frame: each page the app
 * loads is fetched from the site stand-in of its host (by host name, whatever port the URL names),
 * and the app's WebViewClient hears onPageStarted/onPageFinished, or a connect error (-6) when
 * nothing answers, as a WebView would tell it.
 */
package stubs

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.dravevio.chat.activities.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

class WebViewHost(private val activity: MainActivity) {
    /** The main-frame URLs played, in order. */
    val played = mutableListOf<String>()

    /** Runs the main looper and plays each page load until none comes for [quietMs]. */
    fun run(quietMs: Long = 1500, maxMs: Long = 30_000): String? {
        val end = System.currentTimeMillis() + maxMs
        var lastChange = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val shadow = shadowOf(activity.webView)
            val url = shadow.lastLoadedUrl
            if (url != null) {
                // Taken: the shadow keeps only the last URL, so a reload of the same page shows anew
                ShadowWebView::class.java.getDeclaredField("lastUrl").apply { isAccessible = true }.set(shadow, null)
                played += url
                lastChange = System.currentTimeMillis()
                play(activity.webView, url)
            } else if (played.isNotEmpty() && System.currentTimeMillis() - lastChange > quietMs) {
                break
            }
            Thread.sleep(20)
        }
        return played.lastOrNull()
    }

    private fun play(view: WebView, url: String) {
        val uri = Uri.parse(url)
        val client = view.webViewClient
        val port = StandIns.portOf(uri.host.orEmpty())
        val status = try {
            val connection = URL("http://127.0.0.1:$port${uri.encodedPath ?: "/"}").openConnection() as HttpURLConnection
            connection.connectTimeout = 2000
            connection.setRequestProperty("Host", uri.host)
            connection.responseCode.also { connection.disconnect() }
        } catch (e: Exception) {
            null
        }
        if (port == null || status == null) {
            client.onReceivedError(view, mainFrame(uri), connectError())
        } else {
            client.onPageStarted(view, url, null)
            client.onPageFinished(view, url)
        }
    }

    private fun mainFrame(uri: Uri) = object : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun connectError() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClientErrors.CONNECT
        override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
    }
}

private object WebViewClientErrors {
    const val CONNECT = -6
}
