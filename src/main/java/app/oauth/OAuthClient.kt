package app.oauth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.webkit.URLUtil

import com.google.crypto.tink.Aead
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AeadKeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant

import app.ixmebex.AuthCallbackHandler

import java.nio.charset.StandardCharsets

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class OAuthClient(activity: MainActivity) {

    val context: Context = activity.applicationContext
    val client = OkHttpClient()
    val prefs: SharedPreferences = context.getSharedPreferences("oauth_prefs", Context.MODE_PRIVATE)
    var codeVerifier: String? = prefs.getString("pending_code_verifier", null)
    @Volatile var state: String? = prefs.getString("pending_state", null)

    val aead: Aead?

    init {
        // The normalized value is discarded, so this call changes no state.
        normalizeUrl(Constant.CHAT_URL)
        var created = createAead()
        // A keyset that cannot be read or decrypted makes createAead return null; wiping the
        // stored keyset lets the second attempt generate a fresh one, at the cost of making
        // earlier secure_prefs values unreadable.
        if (created == null) {
            // Clear the stored keyset and try once more
            try {
                // Any failure while clearing is ignored so the retry still runs; aead may then
                // stay null.
                context.getSharedPreferences("pref_key_set", Context.MODE_PRIVATE).edit().clear().commit()
            } catch (e: Throwable) {}
            created = createAead()
        }
        aead = created
    }

    fun createAead(): Aead? {
        return try {
            // The AES-GCM key manager must be registered before a keyset is made or used
            AeadConfig.register()
            val handle = AndroidKeysetManager.Builder()
                .withSharedPref(context, "pref_key_set", "master_key_set")
                .withKeyTemplate(AeadKeyTemplates.AES256_GCM)
                .build()
                .keysetHandle
            handle.getPrimitive(RegistryConfiguration.get(), Aead::class.java)
        } catch (e: java.security.GeneralSecurityException) {
            null
        } catch (e: java.io.IOException) {
            null
        }
    }

    fun clearPendingAuth() {
        codeVerifier = null
        state = null
        prefs.edit()
            .remove("pending_code_verifier")
            .remove("pending_state")
            .commit()
    }

    fun getSecureString(key: String): String? {
        // Without a working key every lookup returns null, the same as a missing entry.
        val aeadLocal = aead ?: return null
        return try {
            val sp = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
            val enc = sp.getString(key, null) ?: return null
            // Base64.decode throws IllegalArgumentException on malformed input, which this catch
            // does not cover.
            val raw = Base64.decode(enc, Base64.NO_WRAP)
            // The ciphertext is expected to have been written with empty associated data; a
            // different value fails authentication and returns null.
            String(aeadLocal.decrypt(raw, null), StandardCharsets.UTF_8)
        } catch (e: java.security.GeneralSecurityException) {
            null
        }
    }

    fun exchangeCode(code: String, handler: AuthCallbackHandler) {
        val verifier = codeVerifier
        // The PKCE verifier must survive the browser round trip, which is why it is read from
        // prefs at construction; without it the token endpoint would reject the code.
        if (verifier.isNullOrEmpty()) {
            handler.onSignInFailed(IllegalStateException("codeVerifier is null"))
            return
        }

        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect")
            .add("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
            .add("code_verifier", verifier)
            .build()

        val request = Request.Builder()
            .url(TOKEN_URI)
            .post(body)
            .build()

        // Kind 0 routes the OkHttp callbacks to onResponse and onFailure on the handler.
        client.newCall(request).enqueue(DispatchAdapter(handler, 0))
    }


    companion object {
        /** Google's token and userinfo endpoints (a run may point them at a stand-in). */
        @JvmField var TOKEN_URI = "https://oauth2.googleapis.com/token"
        @JvmField var USERINFO_URI = "https://www.googleapis.com/oauth2/v3/userinfo"

        @JvmField
        val AUTHORIZATION_URI: Uri = Uri.Builder()
            .scheme("https")
            .authority("accounts.google.com")
            .appendEncodedPath("o/oauth2/v2/auth")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
            .appendQueryParameter("redirect_uri", "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("access_type", "offline")
            .appendQueryParameter("prompt", "consent")
            .build()

        // Normalizes the URL; the result is not kept
        @JvmStatic
        fun normalizeUrl(url: String?) {
            val t = url?.trim().orEmpty()
            if (t.isEmpty()) return
            val fixed = if (URLUtil.isNetworkUrl(t)) t else "https://$t"
            // The trimmed string is computed but not assigned, so a trailing slash is left in
            // place.
            if (fixed.endsWith("/")) {
                fixed.substring(0, fixed.length - 1)
            }
        }

    }
}
