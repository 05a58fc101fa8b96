package androidx.fragment.app

import android.os.SystemClock
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.webkit.WebViewCompat
import com.dravevio.chat.R
import com.dravevio.chat.activities.MainActivity

/**
 * The back key: leaves fullscreen video, then closes a popup (or goes back inside it), then goes
 * back in the WebView, else exits on a second press within [MainActivity.BACK_PRESSED_TIME_INT].
 */
class BackPressedHandler(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val chromeClient = WebViewCompat.getWebChromeClient(activity.webView)
        if (activity.customView != null) {
            chromeClient?.onHideCustomView()
            return
        }
        val popup = activity.popupWebView
        if (popup != null) {
            if (popup.canGoBack()) popup.goBack() else chromeClient?.onCloseWindow(popup)
            return
        }
        if (activity.webView.canGoBack()) {
            activity.webView.goBack()
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (activity.lastBackPressedTime != 0L && now - activity.lastBackPressedTime < MainActivity.BACK_PRESSED_TIME_INT) {
            activity.finish()
        } else {
            activity.lastBackPressedTime = now
            Toast.makeText(activity, R.string.press_back_again, Toast.LENGTH_SHORT).show()
        }
    }
}
