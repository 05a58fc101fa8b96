package app.oauth

import app.ixmebex.AuthCallbackHandler
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/** Kind 0: the callback of the Google userinfo call; the profile JSON goes to the handler. */
class AuthCallback(private val handler: AuthCallbackHandler, am: OAuthClient, kind: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        handler.onExchangeFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) {
                handler.onExchangeFailed(IOException("Unexpected response: $it"))
                return
            }
            try {
                handler.onProfileReceived(JSONObject(it.body.string()))
            } catch (e: JSONException) {
                handler.onExchangeFailed(e)
            }
        }
    }
}
