package com.dravevio.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Base64
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import com.dravevio.chat.identity.DeviceIdentityManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import stubs.StandIns
import stubs.WebViewHost
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class AndroidInterfaceTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    private val site by lazy { StandIns.site("www.messenger.example") }

    /** The started app showing the site's page; [others] are listed by the config after it. */
    private fun started(vararg others: String): MainActivity {
        StandIns.config.serve(listOf("http://www.messenger.example:${site.port}") + others)
        return AppTestSupport.launch().get().also { WebViewHost(it).run() }
    }

    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface(Constant.ANDROID_INTERFACE_JS) as AndroidInterface

    /** The user answers the microphone request; the system hands the answer back to the activity. */
    private fun answerAudioRequest(activity: MainActivity, granted: Boolean) {
        val app = shadowOf(activity.application)
        if (granted) app.grantPermissions(Manifest.permission.RECORD_AUDIO) else app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    @Test
    fun bridgeAnswersAnAllowedPageAndRefusesEveryOther() {
        val activity = started("chat.other.example")
        val js = bridge(activity)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("v14.43", js.getVersionName())
        assertEquals(85, JSONObject(js.getAppInfo()).getInt("versionCode"))
        assertTrue(js.getDeviceID().isNotEmpty())
        js.primeIntegrityToken("nonce")
        assertEquals("", js.getIntegrityToken())
        assertTrue(js.startRecording())
        js.stopRecording()
        js.openYoutube("https://www.youtube.com/embed/abc")
        assertEquals("com.google.android.youtube", shadowOf(activity).nextStartedActivity.`package`)

        // A listed host not allowed for the bridge, and an allowed host no config lists
        for (host in listOf("chat.other.example", "messenger.example")) {
            activity.webView.webViewClient.onPageStarted(activity.webView, "https://$host/", null)
            assertEquals(listOf("", "", false, ""), listOf(js.getDeviceID(), js.getIntegrityToken(), js.startRecording(), js.stopRecording()))
            js.openYoutube("https://www.youtube.com/watch?v=abc")
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun deviceIdStaysAcrossCallsAndRestartsEvenWithABrokenEncryptedStore() {
        val first = bridge(started())
        val id = first.getDeviceID()
        assertEquals(id, first.getDeviceID())

        // A new process whose encrypted store left a keyset it cannot open: recovery drops it, the id stays
        val prefs = org.robolectric.RuntimeEnvironment.getApplication()
            .getSharedPreferences(DeviceIdentityManager.PREFS_FILE, Context.MODE_PRIVATE)
        prefs.edit().putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "broken").commit()
        AppTestSupport.freshProcess()
        assertEquals(id, bridge(started()).getDeviceID())
        assertFalse(prefs.contains("__androidx_security_crypto_encrypted_prefs_key_keyset__"))
    }

    @Test
    fun recordingStartsOnlyAfterTheGrantAndReturnsTheFileAsBase64() {
        val activity = started()
        val js = bridge(activity)
        val file = File(activity.externalCacheDir, "recording_temp.mp4")

        assertFalse(js.startRecording())
        answerAudioRequest(activity, granted = false)
        assertEquals(activity.getString(R.string.audio_permission_denied), ShadowToast.getTextOfLatestToast())
        file.writeBytes(byteArrayOf(1, 2, 3))
        assertEquals("", js.stopRecording()) // nothing was started

        assertFalse(js.startRecording())
        answerAudioRequest(activity, granted = true)
        file.writeBytes(byteArrayOf(4, 5, 6)) // what the recorder writes on a device
        assertEquals(Base64.encodeToString(byteArrayOf(4, 5, 6), Base64.NO_WRAP), js.stopRecording())

        // A second start with no stop between first releases the recorder that holds the microphone
        assertTrue(js.startRecording())
        val first = AndroidInterface::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(js) as MediaRecorder
        assertTrue(js.startRecording())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).state)
    }
}
