package com.dravevio.chat.activities

import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import app.ixmebex.ChatWebViewClient
import app.network.cache.HttpClientProvider
import app.network.cache.WebImageLoader
import com.dravevio.chat.web.ThrottledWebView
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns
import stubs.WebViewHost
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class LoadControlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = "www.messenger.example"

    @Before
    fun setUp() {
        AppTestSupport.freshProcess()
        StandIns.config.serve(listOf("http://$host:${StandIns.site(host).port}"))
    }

    private fun start() = AppTestSupport.launch().get().also { a -> AppTestSupport.awaitMain { AppTestSupport.loadedUrl(a) != null } }

    /** The shared client's and the image loader's limits, total and per host. */
    private fun limits(activity: MainActivity): List<Int> {
        val images = WebImageLoader::class.java.getDeclaredField("httpClient").apply { isAccessible = true }
            .get(activity.imageCache) as OkHttpClient
        return listOf(HttpClientProvider.getClient(app).dispatcher, images.dispatcher).flatMap { listOf(it.maxRequests, it.maxRequestsPerHost) }
    }

    private fun powerSave(on: Boolean) {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(on)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun powerSaveHalvesLimitsAndBlocksImagesWhileScrollingUntilItEnds() {
        val activity = start()
        val view = activity.webView as ThrottledWebView
        assertEquals(listOf(64, 12, 6, 3), limits(activity))
        powerSave(true)
        assertEquals(listOf(32, 6, 3, 1), limits(activity))
        view.scrollTo(0, 300)
        assertTrue(view.imagesBlocked && view.settings.blockNetworkImage)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.idleDelayMs))
        assertFalse(view.imagesBlocked || view.settings.blockNetworkImage)
        powerSave(false)
        assertEquals(listOf(64, 12, 6, 3), limits(activity))
        assertFalse(view.throttleEnabled)
    }

    @Test
    fun lowMemoryHalvesLimitsAndModeratePressureRestoresThem() {
        val activity = start()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(listOf(32, 6, 3, 1), limits(activity))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertEquals(listOf(64, 12, 6, 3), limits(activity))
    }

    @Test
    fun afterRendererDeathANewWebViewSetUpAsAtStartLoadsTheRoot() {
        val activity = start()
        powerSave(true)
        val dead = activity.webView
        val detail = object : RenderProcessGoneDetail() { override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }
        assertTrue(dead.webViewClient.onRenderProcessGone(dead, detail))
        AppTestSupport.awaitMain { activity.webView !== dead && AppTestSupport.loadedUrl(activity) != null }
        val view = activity.webView
        assertNull(dead.parent)
        assertSame(activity.webContainer, view.parent)
        assertEquals(host, Uri.parse(AppTestSupport.loadedUrl(activity)).host)
        assertTrue(view.webViewClient is ChatWebViewClient && view.settings.javaScriptEnabled)
        assertTrue(shadowOf(view).getJavascriptInterface("AndroidChatJS") != null)
        assertEquals(listOf(32, 6, 3, 1), limits(activity))
        assertTrue((view as ThrottledWebView).throttleEnabled)
        assertEquals(500L, view.idleDelayMs)
    }

    @Test
    fun theSiteLanguageCookieMakesTheNextStartEnglish() {
        val first = start()
        assertEquals("ar", first.resources.configuration.locales[0].language)
        CookieManager.getInstance().setCookie(AppTestSupport.loadedUrl(first), "bc_lang=English")
        WebViewHost(first).run()
        assertEquals("en", start().resources.configuration.locales[0].language)
    }

    @Test
    fun closingTheAppLeavesTheSharedImageDownloadsToTheNextStart() {
        AppTestSupport.launch().pause().stop().destroy()
        assertFalse(WebImageLoader.downloadExecutor.isShutdown)
    }
}
