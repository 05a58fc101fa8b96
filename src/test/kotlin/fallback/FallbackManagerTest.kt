package fallback

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.dravevio.chat.configs.Constant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns
import stubs.WebViewHost
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class FallbackManagerTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    @Test
    fun anHttpErrorMovesToTheFirstSiteThatAnswersAndThePageKeepsItsIndex() {
        val down = StandIns.downSite("chat1.messenger.example")
        val up = "http://chat2.messenger.example:${StandIns.site("chat2.messenger.example").port}"
        StandIns.config.serve(listOf(down, up))
        val activity = AppTestSupport.launch().get()
        AppTestSupport.awaitMain { AppTestSupport.loadedUrl(activity) != null }
        val manager = activity.fallbackManager
        // Asked first: attemptFallback ends the process when no site answers
        assertEquals(up, runBlocking { manager.findAvailableHost() })

        val failed = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(AppTestSupport.loadedUrl(activity))
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        activity.webView.webViewClient.onReceivedHttpError(activity.webView, failed,
            WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", emptyMap(), null))
        AppTestSupport.awaitMain { Uri.parse(AppTestSupport.loadedUrl(activity)).host == "chat2.messenger.example" }
        WebViewHost(activity).run()
        assertEquals(1, manager.prefs.getInt("site_index", -1))

        Constant.CHAT_BACKUP_URLS = listOf(down)
        assertNull(runBlocking { manager.findAvailableHost() })
    }
}
