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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
