package com.dravevio.chat.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import androidx.browser.customtabs.CustomTabsIntent
import app.oauth.OAuthClient
import com.dravevio.chat.R
import com.dravevio.chat.configs.Constant
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StandIns
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    private var sitePort = 0

    private fun started(): ActivityController<MainActivity> {
        sitePort = StandIns.site("www.messenger.example").port
        StandIns.config.serve(listOf("http://www.messenger.example:$sitePort"))
        return AppTestSupport.launch().also { c -> AppTestSupport.awaitMain { AppTestSupport.loadedUrl(c.get()) != null } }
    }

    /** The page's Google link as the WebView offers it; returns the state the Custom Tab carries. */
    private fun tapGoogleLink(activity: MainActivity): String {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://accounts.google.com/signin")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(activity.webView.webViewClient.shouldOverrideUrlLoading(activity.webView, request))
        val tab = shadowOf(activity).nextStartedActivity
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        val verifier = activity.getSharedPreferences("oauth_prefs", Context.MODE_PRIVATE).getString("pending_code_verifier", null)!!
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertEquals("S256", tab.data!!.getQueryParameter("code_challenge_method"))
        assertEquals(challenge, tab.data!!.getQueryParameter("code_challenge"))
        return tab.data!!.getQueryParameter("state")!!
    }

    private fun redirect(query: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect?$query"))

    /** Whether the site stand-in opens a session for the login URL (it decodes the profile it carries). */
    private fun opensSession(url: String): Boolean {
        val uri = Uri.parse(url)
        val connection = URL("http://127.0.0.1:$sitePort${uri.encodedPath}?${uri.encodedQuery}").openConnection() as HttpURLConnection
        connection.setRequestProperty("Host", uri.host)
        return connection.getHeaderField("Set-Cookie").orEmpty().startsWith("PHPSESSID=").also { connection.disconnect() }
    }

    @Test
    fun signInExchangesTheCodeAndLoadsTheLoginUrl() {
        val controller = started()
        val activity = controller.get()
        for ((aes, page) in listOf(false to "/login/google_login.php", true to "/login/google_login2.php")) {
            Constant.BRIDGE_AES_ENABLED = aes
            val back = redirect("code=code-$aes&state=" + tapGoogleLink(activity))
            assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
            controller.newIntent(back)
            AppTestSupport.awaitMain { AppTestSupport.loadedUrl(activity)?.contains(page) == true }

            val stored = activity.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getString("access_token", null)!!
            val token = activity.authManager.getSecureString("access_token")!!
            assertTrue(token.startsWith("at-") && !stored.contains(token))
            assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("googleProfileLogin('ey"))
            assertTrue(opensSession(AppTestSupport.loadedUrl(activity)!!))
        }
    }

    @Test
    fun aWrongStateAMissingCodeOrATokenErrorEndsWithAToastAndNoLogin() {
        val controller = started()
        val activity = controller.get()
        val failed = activity.getString(R.string.error_auth_account)
        val noCode = activity.getString(R.string.error_google_code_auth)
        val cases = listOf<Pair<(String) -> String, String>>(
            { _: String -> "code=c1&state=forged" } to failed,
            { state: String -> "state=$state" } to noCode,
            { state: String -> OAuthClient.TOKEN_URI = StandIns.google.url("/token-refused"); "code=c2&state=$state" } to failed,
        )
        for ((query, toast) in cases) {
            val shown = ShadowToast.shownToastCount()
            controller.newIntent(redirect(query(tapGoogleLink(activity))))
            AppTestSupport.awaitMain { ShadowToast.shownToastCount() > shown }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(activity.isLoginUrl(AppTestSupport.loadedUrl(activity)))
        assertEquals(null, shadowOf(activity.webView).lastEvaluatedJavascript?.takeIf { "googleProfileLogin" in it })
        assertTrue(activity.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).all.isEmpty())
    }
}
