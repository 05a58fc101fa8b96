/*
 * Finishes an OAuth sign-in for MainActivity. storeTokensAndFetchProfile saves the three tokens,
 * then sends a user-info request with the stored access token and hands the response to an
 * AuthCallback built with this handler. onProfileReceived pushes the profile to the web view and
 * records two login URLs. Every failure path clears the activity's in-flight flag and active code
 * before posting a UI runnable.
 */
package app.ixmebex

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import app.oauth.AuthCallback
import app.oauth.OAuthClient
import com.dravevio.chat.activities.MainActivity
import okhttp3.Request
import org.json.JSONObject
import java.security.GeneralSecurityException

class AuthCallbackHandler(val activity: MainActivity) {

	fun onExchangeFailed(e: Exception) {
		activity.oauthExchangeInFlight = false
		activity.activeOAuthCode = null
		activity.runOnUiThread(ActivityRunnable(activity, 19))
	}

	/**
	 * Unlike onExchangeFailed, this also clears the pending auth in authManager and posts a
	 * different runnable.
	 */
	fun onSignInFailed(e: Exception) {
		activity.authManager.clearPendingAuth()
		activity.oauthExchangeInFlight = false
		activity.activeOAuthCode = null
		activity.runOnUiThread(ActivityRunnable(activity, 18))
	}

	/**
	 * Tokens are stored encrypted only when an AEAD is available; a failed encryption fails the
	 * exchange, so no token stored by an earlier session is read back in its place.
	 */
	fun storeTokensAndFetchProfile(accessToken: String, idToken: String, refreshToken: String) {
		val am = activity.authManager
		// Pending auth is cleared first, so it is gone even when encryption or the read-back below
		// fails.
		am.clearPendingAuth()
		val aead = am.aead
		if (aead != null) {
			try {
				am.context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit {
					// Each token is encrypted with no associated data and stored as unwrapped
					// Base64.
					putString("access_token",  Base64.encodeToString(aead.encrypt(accessToken.toByteArray(Charsets.UTF_8), null),  Base64.NO_WRAP))
					putString("id_token",      Base64.encodeToString(aead.encrypt(idToken.toByteArray(Charsets.UTF_8), null),      Base64.NO_WRAP))
					putString("refresh_token", Base64.encodeToString(aead.encrypt(refreshToken.toByteArray(Charsets.UTF_8), null), Base64.NO_WRAP))
				}
			} catch (e: GeneralSecurityException) {
				onExchangeFailed(e)
				return
			}
		}
		// The token is read back from storage rather than taken from the argument, so the header
		// carries the stored value.
		val token = am.getSecureString("access_token")
		if (token == null) {
			onExchangeFailed(IllegalStateException("Access token null"))
			return
		}
		val profileRequest = Request.Builder()
			.url(OAuthClient.USERINFO_URI)
			.addHeader("Authorization", "Bearer $token")
			.build()
		// The call is asynchronous: OkHttp delivers the response to AuthCallback later, on one of
		// its worker threads.
		am.client.newCall(profileRequest).enqueue(AuthCallback(this, am, 0))
	}

	fun onProfileReceived(profile: JSONObject) {
		try {
			// The profile JSON is encoded as UTF-8 and then unwrapped Base64. The same string
			// feeds the web view, the classic URL and the posted runnable.
			val base64Profile = Base64.encodeToString(
				profile.toString().toByteArray(Charsets.UTF_8),
				Base64.NO_WRAP
			)
			activity.sendProfileToWebView(base64Profile)
			activity.lastLoginAESUrl    = activity.buildAuthProfileUrlAES(profile)
			activity.lastLoginClassicUrl = activity.buildAuthProfileUrlClassic(base64Profile)
			activity.webView.post(androidx.emoji2.text.GoogleLoginRunnable(activity, profile, base64Profile, 3))
		} catch (e: Exception) { }
		// This runs whether or not the block above threw, so the in-flight flag is cleared after
		// every profile.
		activity.oauthExchangeInFlight = false
		activity.runOnUiThread(ActivityRunnable(activity, 20))
	}
}
