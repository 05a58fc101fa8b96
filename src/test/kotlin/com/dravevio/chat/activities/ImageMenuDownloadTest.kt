package com.dravevio.chat.activities

import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class ImageMenuDownloadTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    @Test
    fun longPressOnImageDownloadsAfterThePermissionAndCopies() {
        val activity = AppTestSupport.launch().get()
        val image = "https://www.site-host.example/uploads/cat.png"
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
        // The WebView's long press ends in View.showContextMenu(), which Robolectric's WebView leaves to the test
        fun choose(item: Int) {
            assertTrue(activity.webView.showContextMenu())
            val menu = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(2, menu.listView.adapter.count)
            shadowOf(menu).clickOnItem(item)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

        choose(0)
        assertEquals(0, downloads.requestCount)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(image, request.uri.toString())
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path + "/cat.png", request.destination.path)

        choose(1)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(image, clip.getItemAt(0).text)
    }
}
