package app.ixmebex

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import support.AppTestSupport
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainWebChromeClientTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileInputPicksEachSourceAndAnswersThePage() {
        val activity = AppTestSupport.launch().get()
        val chrome = activity.webView.webChromeClient!!
        val shadow = shadowOf(activity)
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        fun pick(which: Int): Intent? {
            chrome.onShowFileChooser(activity.webView, callback, params)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(4, dialog.listView.adapter.count)
            dialog.listView.performItemClick(null, which, which.toLong())
            shadowOf(Looper.getMainLooper()).idle()
            return shadow.nextStartedActivityForResult?.intent
        }

        val files = pick(0)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", files.action to files.type)
        val chosen = Uri.parse("content://media/external/images/1")
        shadow.receiveResult(files, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals(listOf(chosen), answers.removeAt(0))

        assertEquals("audio/*", pick(3)!!.type)

        // Camera: without the permission the intent waits for the grant, then the photo reaches the page
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pick(1)!!.action)
        val asked = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val photo = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.action)
        val out = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.dravevio.chat.provider", out.authority)
        File(activity.getExternalFilesDir("Pictures"), out.lastPathSegment!!).writeBytes(byteArrayOf(1))
        shadow.receiveResult(photo, Activity.RESULT_OK, null)
        assertEquals(listOf(out), answers.removeAt(0))

        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick(2)!!.action)

        chrome.onShowFileChooser(activity.webView, callback, params)
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<List<Uri>?>(null), answers)
    }

    @Test
    fun windowOpenShowsThePopupUntilItLeavesOrCloses() {
        val activity = AppTestSupport.launch().get()
        assertTrue(activity.webView.settings.supportMultipleWindows())
        val chrome = activity.webView.webChromeClient!!
        val transport = activity.webView.WebViewTransport()
        var sent: Any? = null
        val handler = Handler(Looper.getMainLooper()) { sent = (it.obj as WebView.WebViewTransport).webView; true }
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, handler.obtainMessage(0, transport)))
        shadowOf(Looper.getMainLooper()).idle()
        val popup = activity.popupWebView!!
        assertSame(popup, sent)
        assertSame(popup, activity.popupContainer.getChildAt(0))
        assertEquals(View.VISIBLE, activity.popupContainer.visibility)

        // The site's own pages load in the popup; an outside link leaves the app and closes it
        fun link(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(popup).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(popup, link(activity.activeRootUrl + "/profile")))
        assertSame(popup, activity.popupWebView)
        assertTrue(client.shouldOverrideUrlLoading(popup, link("https://elsewhere.example/page")))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.popupWebView)
        assertEquals(0, activity.popupContainer.childCount)
        assertEquals(View.GONE, activity.popupContainer.visibility)

        // window.close() in the popup's page reaches the popup's own chrome client, which removes it
        chrome.onCreateWindow(activity.webView, false, true, handler.obtainMessage(0, activity.webView.WebViewTransport()))
        shadowOf(Looper.getMainLooper()).idle()
        val second = activity.popupWebView!!
        shadowOf(second).webChromeClient!!.onCloseWindow(second)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.popupWebView)
        assertEquals(0, activity.popupContainer.childCount)
        assertEquals(View.GONE, activity.popupContainer.visibility)
    }

    @Test
    fun alertAndConfirmReportTheChoice() {
        val activity = AppTestSupport.launch().get()
        val chrome = activity.webView.webChromeClient!!
        val confirmed = mutableListOf<JsResult>()
        val results = List(3) { JsResult { confirmed += it } }
        fun press(button: Int) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val url = "https://www.site-host.example/x"
        chrome.onJsAlert(activity.webView, url, "hi", results[0])
        press(DialogInterface.BUTTON_POSITIVE)
        chrome.onJsConfirm(activity.webView, url, "sure?", results[1])
        press(DialogInterface.BUTTON_POSITIVE)
        chrome.onJsConfirm(activity.webView, url, "sure?", results[2])
        press(DialogInterface.BUTTON_NEGATIVE)
        // Robolectric's JsResult records cancel() rather than answering the receiver
        assertEquals(results.take(2), confirmed)
        assertEquals(listOf(false, false, true), results.map { shadowOf(it).wasCancelled() })
    }
}
