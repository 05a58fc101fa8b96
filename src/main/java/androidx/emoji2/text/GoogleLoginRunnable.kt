package androidx.emoji2.text

import com.dravevio.chat.activities.MainActivity
import org.json.JSONObject

/** Kind 3: after Google sign-in, loads the site's login URL for the profile and waits for the session. */
class GoogleLoginRunnable(
    private val activity: MainActivity,
    private val profile: JSONObject,
    private val base64Profile: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind != 3) return
        activity.webView.loadUrl(activity.buildAuthProfileUrl(profile, base64Profile))
        activity.loginBouncePending = true
        activity.startSessionPoll()
    }
}
