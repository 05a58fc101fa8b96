/*
 * Stand-in, not the app: Google's OAuth token endpoint and userinfo endpoint on 127.0.0.1 (a
 * sign-in service is not rebuilt). /token exchanges an authorization code sent with its PKCE
 * code_verifier for tokens (400 without either); /oauth2/v3/userinfo answers the profile of the
 * code behind a bearer token it issued (401 otherwise).
 */
package stubs

import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class GoogleStub : StandInServer() {
    private val profiles = ConcurrentHashMap<String, String>()

    override fun answer(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
        "/token" -> token(request)
        "/oauth2/v3/userinfo" -> userinfo(request)
        else -> json(404, "{}")
    }

    private fun token(request: RecordedRequest): MockResponse {
        val form = ("http://form/?" + (request.body?.utf8() ?: "")).toHttpUrl()
        val code = form.queryParameter("code")
        val verifier = form.queryParameter("code_verifier")
        if (request.method != "POST" || code.isNullOrEmpty() || verifier.isNullOrEmpty() ||
            form.queryParameter("grant_type") != "authorization_code"
        ) return json(400, """{"error":"invalid_request"}""")
        val accessToken = "at-" + Integer.toHexString((code + verifier).hashCode())
        profiles[accessToken] = code
        return json(200, JSONObject()
            .put("access_token", accessToken)
            .put("id_token", "id-" + Integer.toHexString(code.hashCode()))
            .put("refresh_token", "rt-" + Integer.toHexString(verifier.hashCode()))
            .put("token_type", "Bearer")
            .put("expires_in", 3599).toString())
    }

    private fun userinfo(request: RecordedRequest): MockResponse {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        val code = token?.let { profiles[it] } ?: return json(401, """{"error":"invalid_token"}""")
        return json(200, JSONObject()
            .put("sub", Integer.toHexString(code.hashCode()))
            .put("email", "user-$code@example.com")
            .put("name", "User $code")
            .put("picture", "https://example.com/$code.png").toString())
    }
}
