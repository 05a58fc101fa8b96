package app.oauth

import java.io.IOException

import app.ixmebex.AuthCallbackHandler

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared implementation behind several callbacks; [kind] selects the role of an instance
 * and [target] holds the object it works on.
 */
open class DispatchAdapter(val kind: Int, z: Boolean) : Callback {
    var target: Any? = null

    constructor(value: Any?, kind: Int) : this(kind, false) {
        target = value
    }
    override fun onFailure(call: Call, e: IOException) {
        (target as AuthCallbackHandler).onSignInFailed(e)
    }

    /**
     * A non-2xx status is reported as a failure without reading the body; the IOException message
     * carries the response summary.
     */
    override fun onResponse(call: Call, response: Response) {
        val h = target as AuthCallbackHandler
        if (!response.isSuccessful) {
            h.onSignInFailed(IOException("Unexpected response: $response"))
            return
        }

        try {
            // A missing body becomes an empty string, which JSONObject rejects with a
            // JSONException, so it still ends in onSignInFailed.
            val body = response.body?.string() ?: ""
            val json = JSONObject(body)

            // getString throws JSONException when access_token or id_token is absent, so both are
            // required for success.
            val accessToken = json.getString("access_token")
            val idToken = json.getString("id_token")
            // optString yields an empty string rather than null when refresh_token is absent, so
            // the handler always receives a non-null value.
            val refreshToken = json.optString("refresh_token") // optional

            h.storeTokensAndFetchProfile(accessToken, idToken, refreshToken)
        } catch (e: JSONException) {
            h.onSignInFailed(e)
        } catch (e: IOException) {
            h.onSignInFailed(e)
        }
    }

    open override fun toString(): String {
        // Kind 20 is the instance built from a ContentInfo, so only it prints the wrapped object.
        if (kind == 20) return "ContentInfoCompat{$target}"
        return super.toString()
    }
}
