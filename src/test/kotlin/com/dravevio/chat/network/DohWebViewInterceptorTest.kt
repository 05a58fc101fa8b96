package com.dravevio.chat.network

import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.dravevio.chat.configs.Constant
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIns
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class DohWebViewInterceptorTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    private fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }

    @Test
    fun ownHostGetsGoThroughDohWithCookiesAndCorsOthersAndPostsPassThrough() {
        val origin = "http://chat1.messenger.example:${StandIns.site("chat1.messenger.example").port}"
        StandIns.config.serve(listOf(origin))
        val activity = AppTestSupport.launch().get()
        AppTestSupport.awaitMain { AppTestSupport.loadedUrl(activity) != null }
        val client = activity.webView.webViewClient
        val cookies = CookieManager.getInstance()
        cookies.setCookie(origin, "bc_lang=English")

        val data = Base64.encodeToString("""{"email":"a@b.example"}""".toByteArray(), Base64.NO_WRAP)
        val login = "$origin/login/google_login.php?clientData=$data"
        val response = client.shouldInterceptRequest(activity.webView, request(login, headers = mapOf("origin" to origin)))!!
        assertEquals(200, response.statusCode)
        assertTrue(String(response.data.readBytes()).contains("cookie: bc_lang=English"))
        assertEquals(origin, response.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("true", response.responseHeaders["Access-Control-Allow-Credentials"])
        assertTrue(cookies.getCookie(origin).contains("PHPSESSID="))

        val other = "http://chat9.messenger.example:${StandIns.site("chat9.messenger.example").port}/a.php"
        assertNull(activity.dohInterceptor.intercept(request(other)))
        assertNull(activity.dohInterceptor.intercept(request(login, method = "POST")))
    }

    @Test
    fun errorStatusesReachThePageAndA3xxGoesBackToTheWebViewWithItsConnectionFreed() {
        val server = MockWebServer().apply { start(StandIns.LOOPBACK, 0) }
        server.enqueue(MockResponse.Builder().code(404).body("no such file").build())
        server.enqueue(MockResponse.Builder().code(300).body("choose one").build())
        server.enqueue(MockResponse.Builder().code(200).body("ok").build())
        StandIns.doh.records["res.messenger.example"] = listOf("127.0.0.1")
        Constant.CHAT_BACKUP_RES_HOSTS = listOf("res.messenger.example")
        val interceptor = DohWebViewInterceptor.getInstance(RuntimeEnvironment.getApplication()).apply { isActive = true }
        val base = "http://res.messenger.example:${server.port}"
        try {
            val missing = interceptor.intercept(request("$base/missing.js"))!!
            assertEquals(404, missing.statusCode)
            assertEquals("no such file", missing.data.use { String(it.readBytes()) })

            assertNull(interceptor.intercept(request("$base/choice.js")))
            assertEquals(200, interceptor.intercept(request("$base/next.js"))!!.statusCode)
            // The 300's connection went back to the pool and carries the next request
            val connections = List(3) { server.takeRequest().connectionIndex }
            assertEquals(connections[1], connections[2])
        } finally {
            server.close()
        }
    }
}
