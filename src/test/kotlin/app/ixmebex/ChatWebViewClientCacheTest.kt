package app.ixmebex

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.network.cache.FetchRegistry
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.web.ThrottledWebView
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteStub
import stubs.StandIns
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class ChatWebViewClientCacheTest {
    private lateinit var site: SiteStub
    private lateinit var activity: MainActivity
    private lateinit var base: String

    @Before
    fun setUp() {
        AppTestSupport.freshProcess()
        site = StandIns.site("www.messenger.example")
        base = "http://www.messenger.example:${site.port}"
        StandIns.config.serve(listOf(base))
        activity = AppTestSupport.launch().get()
        AppTestSupport.awaitMain { AppTestSupport.loadedUrl(activity) != null }
    }

    private fun get(path: String, method: String = "GET", accept: String = "image/*"): WebResourceResponse? =
        activity.webView.webViewClient.shouldInterceptRequest(activity.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(base + path)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = mapOf("Accept" to accept)
        })

    private val files get() = activity.imageCache.diskCache.directoryOf().listFiles()!!.toSet()

    @Test
    fun firstGetIsFetchedAndBothVersionsAreThenServedFromDisk() {
        val before = site.requestCount
        val fetched = get("/images/a.png?v=1")!!.data.readBytes()
        assertEquals(before + 1, site.requestCount)
        assertArrayEquals(fetched, get("/images/a.png?v=2")!!.data.readBytes())
        assertEquals(before + 1, site.requestCount)
        assertArrayEquals(URL("http://127.0.0.1:${site.port}/images/a.png").readBytes(), fetched)
    }

    @Test
    fun staleCopiesAreServedAtOnceThenRefreshedAndAnAvatarKeepsOneFilePerUser() {
        val stale = System.currentTimeMillis() - 400L * 86_400_000
        get("/images/b.png")
        val image = files.single().apply { writeText("old"); setLastModified(stale) }
        get("/avatar/avatar_user7_100.png")
        get("/avatar/avatar_user8_100.png")
        activity.imageCache.diskCache.fileFor("$base/avatar/avatar_user7_100.png").setLastModified(stale)

        assertEquals("old", get("/images/b.png")!!.data.reader().readText())
        get("/avatar/avatar_user7_200.png")
        AppTestSupport.awaitMain { FetchRegistry.inFlight.isEmpty() }
        assertArrayEquals(URL("http://127.0.0.1:${site.port}/images/b.png").readBytes(), image.readBytes())
        val cache = activity.imageCache.diskCache
        val avatars = listOf("user7_200", "user8_100").map { cache.fileFor("$base/avatar/avatar_$it.png") }
        assertEquals(setOf(image) + avatars, files)
    }

    @Test
    fun scriptsVideoAndPostPassThroughAndTheDevtoolsDetectorGetsAStub() {
        assertEquals("// blocked devtools-detector", get("/js/devtools-detector.min.js", accept = "*/*")!!.data.reader().readText())
        get("/js/app.js", accept = "*/*")
        get("/media/clip.mp4")
        assertNull(get("/images/c.png", method = "POST"))
        assertEquals(emptySet<Any>(), files)
    }

    @Test
    fun withNothingCachedOfflineOrWhileImagesAreBlockedTheWebViewFetches() {
        val before = site.requestCount
        StandIns.setOnline(false)
        assertNull(get("/images/d.png"))
        StandIns.setOnline(true)
        (activity.webView as ThrottledWebView).imagesBlocked = true
        assertNull(get("/images/d.png"))
        assertEquals(before, site.requestCount)
    }
}
