package androidx.fragment.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebChromeClient
import com.dravevio.chat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class BackKeyTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    @Test
    fun backLeavesVideoThenPopupThenHistoryThenExitsOnASecondPress() {
        val activity = AppTestSupport.launch().get()
        val chrome = activity.webView.webChromeClient!!
        val back = {
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
        var hidden = false
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden = true })
        chrome.onCreateWindow(activity.webView, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, activity.webView.WebViewTransport()))
        shadowOf(activity.webView).setCanGoBack(true)
        shadowOf(Looper.getMainLooper()).idle()

        back()
        assertTrue(hidden)
        assertNull(activity.customView)
        assertEquals(View.VISIBLE, activity.popupContainer.visibility)
        back()
        assertNull(activity.popupWebView)
        assertEquals(View.GONE, activity.popupContainer.visibility)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
        back()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        back()
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.press_back_again)))
        SystemClock.sleep(2500)
        back() // too late: asks again
        assertFalse(activity.isFinishing)
        SystemClock.sleep(500)
        back()
        assertTrue(activity.isFinishing)
    }
}
