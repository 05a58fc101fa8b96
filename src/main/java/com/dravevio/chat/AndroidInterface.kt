/*
 * Bridges a WebView's JavaScript to the app. It reports version data, returns a device identifier
 * and an integrity token, shows toasts, opens YouTube links, and records microphone audio that is
 * returned as Base64 AAC in MP4. Several entry points first require trustedOriginHost to be one of
 * ALLOWED_ORIGIN_HOSTS; if it is not, they return an empty string, false, or nothing. Recording
 * state is shared by recorder, recordingFile and resumeRecordingAfterPermission. startRecording
 * either starts at once or asks for the permission and sets the flag. onAudioPermissionResult or
 * forceStartRecordingAfterPermission then starts it. stopRecording stops the recorder, releases it
 * and reads the file.
 */
package com.dravevio.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dravevio.chat.configs.Constant.COPY_BUFFER_SIZE
import com.dravevio.chat.configs.Constant.RECORDING_FILE_NAME
import com.dravevio.chat.configs.Constant.RECORD_AUDIO_BITRATE
import com.dravevio.chat.configs.Constant.RECORD_AUDIO_SAMPLING
import com.dravevio.chat.configs.Constant.ZERO_INT
import com.dravevio.chat.identity.DeviceIdentityManager
import com.dravevio.chat.identity.IntegrityManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * واجهة Android ↔ JavaScript
 */
class AndroidInterface(activity: Activity) {

    companion object {
        private const val TAG = "AndroidInterface"

        @JvmField @Volatile var trustedOriginHost: String = ""

        @JvmField val ALLOWED_ORIGIN_HOSTS = setOf(
            "www.messenger.example",
            "messenger.example",
            "storage.messenger.example"
        )

        // صحيح فقط إذا كان trustedOriginHost ضمن ALLOWED_ORIGIN_HOSTS
        private fun isAllowed(): Boolean = trustedOriginHost in ALLOWED_ORIGIN_HOSTS
    }

    /**
     * Application context is used for files, toasts and permission checks, so these keep working
     * after the activity is gone.
     */
    private val appContext: Context = activity.applicationContext
    /**
     * Held weakly so the bridge does not keep the activity alive. When it has been collected,
     * requestAudioPermission shows a toast instead and openYoutube returns silently.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * Non-null from creation until releaseRecorder, including while only partly configured.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Last output file, kept after stop so stopRecording can read it; the next
     * internalStartRecording deletes it first.
     */
    private var recordingFile: File? = null
    /**
     * True only while a start waits for the permission answer; cleared by a successful start, by
     * onAudioPermissionResult and by stopRecording.
     */
    private var resumeRecordingAfterPermission: Boolean = false

    @JavascriptInterface
    fun getVersionName(): String = "v14.43"

    @JavascriptInterface
    fun getVersion(): Int = 85

    /**
     * معلومات شاملة عن نسخة التطبيق الحالية، ترجع JSON string بـ:
     *   - versionName: نسخة العرض
     *   - versionCode: كود البناء الرقمي
     *   - applicationId: اسم حزمة التطبيق
     *   - platform: "android"
     */
    @JavascriptInterface
    fun getAppInfo(): String {
        // Output sanitization: تهريب الشرطة المائلة وعلامات الاقتباس قبل إدراج القيم في JSON
        val safeVersionName = "v14.43"
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        val safeApplicationId = "com.dravevio.chat"
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")

        // JSON is assembled by hand, giving
        // {"versionName":"v14.43","versionCode":85,"applicationId":"com.dravevio.chat","platform":"android"}.
        return "{" +
            "\"versionName\":\"" + safeVersionName + "\"," +
            "\"versionCode\":" + 85 + "," +
            "\"applicationId\":\"" + safeApplicationId + "\"," +
            "\"platform\":\"android\"" +
        "}"
    }

    @JavascriptInterface
    fun getDeviceID(): String {
        if (!isAllowed()) return ""
        return DeviceIdentityManager.getOrCreate(appContext)
    }

    @JavascriptInterface
    fun primeIntegrityToken(nonce: String) {
        if (!isAllowed()) return
        // Any Throwable is swallowed, so JavaScript gets no sign of whether priming worked; the
        // result is only seen later through getIntegrityToken.
        try { IntegrityManager.primeToken(nonce) } catch (_: Throwable) {}
    }

    @JavascriptInterface
    fun getIntegrityToken(): String {
        if (!isAllowed()) return ""
        // An exception yields "", the same value as an origin refusal, so the caller cannot tell
        // the two apart.
        return try {
            IntegrityManager.peekCachedToken()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * لون شريط الحالة — الدالة لا تفعل شيئاً.
     */
    @JavascriptInterface
    fun setStatusBarColor(red: Int, green: Int, blue: Int) {
    }

    @JavascriptInterface
    fun startRecording(): Boolean {
        if (!isAllowed()) return false
        // Without the permission this returns false at once; recording may still start later, once
        // the answer arrives through onAudioPermissionResult.
        if (!hasAudioPermission()) {
            resumeRecordingAfterPermission = true
            requestAudioPermission()
            return false
        }
        resumeRecordingAfterPermission = false
        return internalStartRecording()
    }

    @JavascriptInterface
    fun forceStartRecordingAfterPermission() {
        if (!isAllowed()) return
        val granted = hasAudioPermission()
        // Has an effect only if an earlier startRecording left the resume flag set.
        onAudioPermissionResult(granted)
    }

    private fun internalStartRecording(): Boolean {
        // externalCacheDir is null when shared storage is unavailable.
        val dir = appContext.externalCacheDir
        if (dir == null) {
            showToast(appContext.getString(R.string.cache_dir_access_failed))
            return false
        }
        // A recorder still running from an earlier start releases the microphone first.
        releaseRecorder()
        val outFile = File(dir, RECORDING_FILE_NAME)
        // An earlier session's file goes next, so after a failed start stopRecording finds none.
        outFile.delete()
        recordingFile = outFile

        try {
            // From API 31 the recorder is built with a context; older versions use the deprecated
            // no-argument constructor.
            val recorderInstance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(appContext.applicationContext)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // Stored before configuration so the catch blocks can release a half-set-up instance.
            recorder = recorderInstance
            // MediaRecorder requires this order: source, then output format, then file and encoder
            // settings, then prepare before start; reordering throws IllegalStateException.
            recorderInstance.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(outFile.absolutePath)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // For example, 128,000 bit/s at 44,100 Hz, taken from Constant.
                setAudioEncodingBitRate(RECORD_AUDIO_BITRATE)
                setAudioSamplingRate(RECORD_AUDIO_SAMPLING)
                prepare()
                start()
            }
            resumeRecordingAfterPermission = false
            return true
        } catch (e: IOException) {
            showToast(appContext.getString(R.string.recording_start_error))
            releaseRecorder()
            return false
        } catch (e: IllegalStateException) {
            showToast(appContext.getString(R.string.recording_start_error))
            releaseRecorder()
            return false
        }
    }

    @JavascriptInterface
    fun stopRecording(): String {
        if (!isAllowed()) return ""
        var resultBase64 = ""
        // stop throws when nothing usable was recorded or no recorder is running; this is ignored
        // so release and the file read still happen.
        try { recorder?.stop() } catch (_: Exception) { }
        releaseRecorder()
        resumeRecordingAfterPermission = false
        // The file is kept until the next start, which deletes it first.
        recordingFile?.takeIf { it.exists() }?.let { file ->
            resultBase64 = convertToBase64(file)
        } ?: showToast(appContext.getString(R.string.no_recording_found))
        // The toast fires only when recordingFile is null or missing. A failed Base64 conversion
        // shows its own toast and also returns "".
        return resultBase64
    }

    private fun releaseRecorder() {
        // reset and release are guarded separately, so a failing reset still releases; nulling the
        // field makes a repeat call a no-op.
        recorder?.let { r ->
            try { r.reset() } catch (_: Exception) { }
            try { r.release() } catch (_: Exception) { }
            recorder = null
        }
    }

    /**
     * Reads the whole file into memory. NO_WRAP yields one line without newlines, fit for a
     * JavaScript string.
     */
    private fun convertToBase64(file: File): String = try {
        file.inputStream().use { inputStream ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(COPY_BUFFER_SIZE)
                var read: Int
                // read returns -1 at end of stream and may fill less than COPY_BUFFER_SIZE, so
                // only read bytes are written.
                while (inputStream.read(buffer).also { read = it } != -1) {
                    output.write(buffer, ZERO_INT, read)
                }
                Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            }
        }
    } catch (e: IOException) {
        showToast(appContext.getString(R.string.base64_conversion_failed))
        ""
    }

    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun hasAudioPermission(): Boolean {
        val perms = arrayOf(Manifest.permission.RECORD_AUDIO)
        return perms.all { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun requestAudioPermission() {
        val activity = activityRef.get()
        if (activity != null) {
            // Below API 23, permissions are granted at install, so no runtime request is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val perms = arrayOf(Manifest.permission.RECORD_AUDIO)
                val allGranted = perms.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
                if (!allGranted) {
                    // The answer goes to the activity's onRequestPermissionsResult with code 1002,
                    // not to this class; onAudioPermissionResult is the method that takes it on.
                    ActivityCompat.requestPermissions(activity, perms, 1002)
                }
            }
        } else {
            showToast(appContext.getString(R.string.perm_still_disabled))
        }
    }

    /**
     * Not exposed to JavaScript. Whether the start itself succeeds is not reported back.
     */
    fun onAudioPermissionResult(granted: Boolean) {
        if (!resumeRecordingAfterPermission) return
        if (granted) {
            internalStartRecording()
        } else {
            showToast(appContext.getString(R.string.audio_permission_denied))
        }
        resumeRecordingAfterPermission = false
    }

    /**
     * فتح فيديو يوتيوب بتطبيق يوتيوب الرسمي (إن وُجد)، وإلا بأي تطبيق يعرض الرابط.
     */
    @JavascriptInterface
    fun openYoutube(url: String) {
        if (!isAllowed()) return
        try {
            val current = activityRef.get() ?: return

            // تطبيع خفيف للرابط
            val normalized = url
                .replace("/embed/", "/watch?v=")
                .replace("youtube-nocookie.com", "youtube.com")

            val uri = Uri.parse(normalized)

            // نية "VIEW" العامة
            val viewIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK lets the target app open in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // نية "VIEW" مستهدفة إلى يوتيوب الرسمي
            val ytAppIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                // setPackage limits the intent to that app; if it is not installed, startActivity
                // throws and the generic viewer below is tried.
                setPackage("com.google.android.youtube")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                current.startActivity(ytAppIntent)
            } catch (_: Exception) {
                try {
                    current.startActivity(viewIntent)
                } catch (_: Exception) {
                    try {
                        showToast("تعذّر فتح الرابط")
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) { /* Avoid crash */ }
    }
}
