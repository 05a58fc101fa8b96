package app.ixmebex

import android.view.View
import android.widget.Toast
import com.dravevio.chat.R
import com.dravevio.chat.activities.MainActivity

/**
 * The UI end of a Google sign-in: kind 18 sign-in failed, 19 the code exchange failed, 20 the
 * profile arrived. The spinner goes in each case; the failures tell the user.
 */
class ActivityRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        activity.loadingSpinner.visibility = View.GONE
        when (kind) {
            18 -> Toast.makeText(activity, R.string.error_auth_account, Toast.LENGTH_LONG).show()
            19 -> Toast.makeText(activity, R.string.error_google_code_auth, Toast.LENGTH_LONG).show()
        }
    }
}
