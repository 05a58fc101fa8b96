/*
 * Connects a WebView's page-level requests to the hosting MainActivity: fullscreen video, camera
 * and microphone permission prompts, file-upload choosers, popup windows, and JavaScript alert and
 * confirm dialogs. The client keeps no state of its own; it reads and writes fields on the
 * activity, such as the custom view and its saved UI state, the pending web permission request,
 * the file path callback, the capture files and URIs, and the popup WebView and its container.
 * onShowCustomView saves the window's UI flags and orientation before changing them, and
 * onHideCustomView puts them back. onShowFileChooser stores the callback and creates capture
 * targets before it launches the chooser through the activity's launcher. onCreateWindow reuses
 * this same client for popups, so their dialogs and uploads go through the same code.
 */
package app.ixmebex

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Message
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.dravevio.chat.R
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale

/**
 * Only the activity reference is held, so one instance can serve both the main WebView and any
 * popup WebView created in onCreateWindow.
 */
class MainWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    /**
     * Restores the UI flags and orientation saved by onShowCustomView. The fields are cleared
     * after the try block, so the next onShowCustomView is not mistaken for a second call even if
     * restoring throws.
     */
    override fun onHideCustomView() {
        if (activity.customView == null) return
        try {
            val decor = activity.window.decorView as? ViewGroup
            decor?.removeView(activity.customView)
            activity.window.decorView.systemUiVisibility = activity.savedSystemUiVisibility
            activity.requestedOrientation = activity.savedOrientation
            // Tells the WebView that the fullscreen view is gone so the page can leave its
            // fullscreen state.
            activity.customViewCallback?.onCustomViewHidden()
        } catch (e: Exception) {}
        activity.customView = null
        activity.customViewCallback = null
    }

    /**
     * Maps the page's audio and video capture resources to the RECORD_AUDIO and CAMERA runtime
     * permissions. Example: the page asks for both, RECORD_AUDIO is held and CAMERA is not. Then
     * grantResources is [AUDIO_CAPTURE] and needAppPermissions is [CAMERA], so the request is
     * parked on the activity and only CAMERA is asked for. Nothing is granted at this point.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val permissions = request.resources
        val wantsAudio = permissions.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val wantsCamera = permissions.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        // Requests for other resources get WebChromeClient's default handling, which denies them.
        if (!wantsAudio && !wantsCamera) {
            super.onPermissionRequest(request); return
        }

        val grantResources = ArrayList<String>()
        val needAppPermissions = ArrayList<String>()

        if (wantsAudio) {
            val req = arrayOf(Manifest.permission.RECORD_AUDIO)
            val granted = req.all {ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED}

            if (granted) grantResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            else needAppPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (wantsCamera) {
            val req = arrayOf(Manifest.permission.CAMERA)
            val granted = req.all {ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED}

            if (granted) grantResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            else needAppPermissions.add(Manifest.permission.CAMERA)
        }

        // Every needed runtime permission is already held, so the web request is answered at once
        // without a system prompt.
        if (needAppPermissions.isEmpty()) {
            if (grantResources.isNotEmpty()) request.grant(grantResources.toTypedArray())
            else request.deny()
            return
        }
        // Only one web request can wait at a time. An earlier unanswered one is denied first so
        // that page is not left waiting.
        activity.pendingWebPermissionRequest?.deny()
        activity.pendingWebPermissionRequest = request
        ActivityCompat.requestPermissions(activity, needAppPermissions.toTypedArray(), MainActivity.MEDIA_PERMISSION_REQUEST_CODE)
    }

    /**
     * If a custom view is already showing, this call hides it and returns, and the new view is not
     * shown.
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (activity.customView != null) { onHideCustomView(); return }
        activity.customView = view
        activity.customViewCallback = callback
        // The state is saved before it is changed so that onHideCustomView has the values to
        // restore.
        try {
            activity.savedSystemUiVisibility = activity.window.decorView.systemUiVisibility
            activity.savedOrientation = activity.requestedOrientation
        } catch (e: Exception) { }
        try {
            val decor = activity.window.decorView as? ViewGroup
            decor?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Immersive sticky mode hides the status and navigation bars and lets the view draw
            // under them. The orientation is then set to landscape, in either direction the user
            // chooses.
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        } catch (e: Exception) { }
    }

    /**
     * Returning true means the app takes on answering the callback, which is stored on the
     * activity for the chooser's result handler. Capture files left from an earlier chooser are
     * cleared first.
     */
    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
        activity.clearPendingCaptureFiles(false)
        activity.filePathCallback = callback
        val acceptTypes = fileChooserParams.acceptTypes
        // A file input without an accept attribute reports one empty type: anything goes
        val accepted = acceptTypes.getOrNull(0).takeUnless { it.isNullOrEmpty() } ?: "*/*"
        // The lowercased list lets extension-style accept values such as ".png" and mixed-case
        // types count as media.
        val acceptedLower = acceptTypes.mapNotNull{it?.lowercase(Locale.getDefault())}
        val wantsImage = accepted == "*/*" ||
            accepted.startsWith("image") ||
            acceptedLower.containsAny("image", ".jpg", ".jpeg", ".png", ".webp", ".avif", ".gif", ".heic", ".heif")
        val wantsVideo = accepted == "*/*" ||
            accepted.startsWith("video") ||
            acceptedLower.containsAny("video", ".mp4", ".3gp", ".mkv", ".avi", ".webm")
        val wantsAudio = accepted == "*/*" ||
            accepted.startsWith("audio") ||
            acceptedLower.containsAny("audio", ".mp3", ".m4a", ".wav", ".aac", ".ogg")
        val wantsAny = wantsImage || wantsVideo || wantsAudio
        val sdk = Build.VERSION.SDK_INT

        // In this mode the app shows its own four-item source dialog, with ids 0 to 3, instead of
        // the system chooser. The item and cancel listeners take over from here, and no intent is
        // launched in this method.
        if (Constant.SHOW_THREE_WAY_PICKER) {
            val options = listOf(
                ChooserItem(activity.getString(R.string.pick_files), 0),
                ChooserItem(activity.getString(R.string.pick_camera_photo), 1),
                ChooserItem(activity.getString(R.string.pick_camera_video), 2),
                ChooserItem(activity.getString(R.string.pick_audio_file), 3),
            )
            val labels = options.map{it.label}.toTypedArray()
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.pick_source_title))
                .setItems(labels, PickerSourceClickListener(options, activity, this))
                .setOnCancelListener(PickerCancelListener(activity))
                .show()

            return true
        }

        val uploadIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            setType(accepted)
            if (acceptTypes.isNotEmpty() && !acceptTypes[0].isNullOrEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // The starting folder follows the first accept type. Below API 29 the Downloads
            // collection comes from the downloads provider URI, and EXTRA_INITIAL_URI is only sent
            // from API 26 on.
            val initialUri = when {
                accepted.startsWith("image") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                accepted.startsWith("video") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                accepted.startsWith("audio") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> {
                    if (sdk >= Build.VERSION_CODES.Q) {
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    } else {
                        Uri.parse("content://downloads/public_downloads")
                    }
                }
            }
            if (sdk >= Build.VERSION_CODES.O)
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
        }

        val captureIntents = ArrayList<Intent>()
        if (wantsAny || fileChooserParams.isCaptureEnabled) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).let { i ->
                if (i.resolveActivity(activity.packageManager) != null) {
                    // The camera entry is added only when an output URI could be made. The file or
                    // URI behind it is recorded on the activity by createImageCaptureUri.
                    val outUri = createImageCaptureUri()
                    if (outUri != null) {
                        i.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        captureIntents.add(i)
                    }
                }
            }
            // From API 33, the androidx photo-picker action is also offered for images.
            if (sdk >= Build.VERSION_CODES.TIRAMISU)
                captureIntents.add(Intent("androidx.activity.result.contract.action.PICK_IMAGES").apply {
                    setType("image/*");addCategory(Intent.CATEGORY_OPENABLE);putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                })
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).let { v ->
                if (v.resolveActivity(activity.packageManager) != null) {
                    val outUri = createVideoCaptureUri()
                    if (outUri != null) {
                        v.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                        v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        captureIntents.add(v)
                    }
                }
            }
            Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).let{a ->
                if (a.resolveActivity(activity.packageManager) != null) captureIntents.add(a)
            }
            // Each media kind gets two ACTION_PICK variants, one with the MediaStore collection as
            // data and one with only a MIME type. Each is added only if some app resolves it.
            if (accepted.startsWith("image") || accepted == "*/*")
                Intent(Intent.ACTION_PICK).apply{
                    setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resolveActivity(activity.packageManager) != null) captureIntents.add(this)
                }
            if (accepted.startsWith("image") || accepted == "*/*")
                Intent(Intent.ACTION_PICK).apply { type = "image/*"; addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resolveActivity(activity.packageManager) != null) captureIntents.add(this)
                }
            if (accepted.startsWith("video") || accepted == "*/*")
                Intent(Intent.ACTION_PICK).apply{
                    setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resolveActivity(activity.packageManager) != null) captureIntents.add(this)
                }
            if (accepted.startsWith("video") || accepted == "*/*")
                Intent(Intent.ACTION_PICK).apply { type = "video/*"; addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resolveActivity(activity.packageManager) != null) captureIntents.add(this)
                }
            if (accepted.startsWith("audio") || accepted == "*/*")
                Intent(Intent.ACTION_PICK).apply{
                    setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resolveActivity(activity.packageManager) != null) captureIntents.add(this)
                }
            if (accepted.startsWith("audio") || accepted == "*/*")
                Intent(Intent.ACTION_PICK).apply { type = "audio/*"; addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resolveActivity(activity.packageManager) != null) captureIntents.add(this)
                }
        }

        // This entry is added on every call, so the list given to the chooser always has at least
        // one extra intent.
        captureIntents.add(Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        if (wantsAny) captureIntents.add(Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            val mimeTypes = ArrayList<String>()
            if (wantsImage) mimeTypes.add("image/*")
            if (wantsVideo) mimeTypes.add("video/*")
            if (wantsAudio) mimeTypes.add("audio/*")
            if (mimeTypes.isNotEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        // From API 24, the document picker is offered with the same type as the main intent and
        // the page's raw accept types.
        if (sdk >= Build.VERSION_CODES.N) captureIntents.add(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = uploadIntent.type
            if (acceptTypes.isNotEmpty() && acceptTypes[0] != null) putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })

        // The extra intents appear as additional targets next to the main intent. The result comes
        // back to the activity's fileChooserLauncher, not to this class.
        val chooser = Intent.createChooser(uploadIntent, activity.getString(R.string.choose_upload))
        if (captureIntents.isNotEmpty())
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toTypedArray<Intent>())

        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.fileChooserLauncher.launch(chooser)
        return true
    }

    // Prefers a temp file in the app's pictures dir; falls back to a new MediaStore entry.
    fun createImageCaptureUri(): Uri? {
        // The temp file's name starts with "MEDIA_" and a millisecond timestamp and ends in
        // ".jpg". It is recorded in the activity's pendingCaptureFiles. If getExternalFilesDir
        // returns null, createTempFile falls back to the default temp directory.
        var file: File?
        try {
            val name = "MEDIA_" + System.currentTimeMillis()
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            if (dir != null && !dir.exists()) dir.mkdirs()
            file = File.createTempFile(name, ".jpg", dir)
            activity.pendingCaptureFiles.add(file)
        } catch (e: IOException) {
            file = null
        }
        // The file is exposed through FileProvider under the authority from
        // Constant.providerAuthority, so the camera app can write to it.
        if (file != null) return FileProvider.getUriForFile(activity, Constant.providerAuthority(activity), file)
        // This branch is used only when the temp file could not be created. Any failure here
        // returns null, and the caller then leaves the camera entry out.
        try {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg")
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                activity.pendingCaptureUris.add(uri)
                return uri
            }
        } catch (e: Exception) {}
        return null
    }

    // Prefers a temp file in the app's movies dir; falls back to a new MediaStore entry.
    fun createVideoCaptureUri(): Uri? {
        // Works the same way as createImageCaptureUri, but with the movies directory, a ".mp4"
        // suffix, the video/mp4 type and the MediaStore video collection.
        var file: File?
        try {
            val name = "MEDIA_" + System.currentTimeMillis()
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            if (dir != null && !dir.exists()) dir.mkdirs()
            file = File.createTempFile(name, ".mp4", dir)
            activity.pendingCaptureFiles.add(file)
        } catch (e: IOException) {
            file = null
        }
        if (file != null) return FileProvider.getUriForFile(activity, Constant.providerAuthority(activity), file)
        try {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_" + System.currentTimeMillis() + ".mp4")
            val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                activity.pendingCaptureUris.add(uri)
                return uri
            }
        } catch (e: Exception) {}
        return null
    }

    /**
     * Only one popup exists at a time: any existing popup is removed and destroyed first, and if
     * that throws, false tells the WebView no window was created. The new WebView uses this same
     * client, so nested popups, alerts and uploads go through this class.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        try { activity.popupWebView?.let { try { activity.popupContainer.removeView(it) } catch (e: Exception) {}; runCatching { it.destroy() }; activity.popupWebView = null } } catch (e: Exception){return false}
        try {
            val newWebView = WebView(activity)
            newWebView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
            }
            newWebView.webViewClient = PopupWebViewClient(newWebView, activity, this)
            newWebView.webChromeClient = this
            activity.popupWebView = newWebView
            // Attaching the view is posted to the container's queue. The transport below is handed
            // over right away, without waiting for the view to be added.
            activity.popupContainer.post {
                activity.popupContainer.removeAllViews()
                activity.popupContainer.addView(newWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                activity.popupContainer.visibility = View.VISIBLE
            }
            // The WebView passes a WebViewTransport in the message. Setting its webView and
            // sending the message links the new window to the opener. Any cast or send failure
            // returns false.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView; resultMsg.sendToTarget(); return true
        } catch (e: Exception) { return false }
    }

    /**
     * Teardown is forced onto the UI thread because it touches views and destroys the WebView.
     */
    override fun onCloseWindow(window: WebView?) {
        activity.runOnUiThread { destroyPopupWebView(window, activity) }
    }

    /**
     * The dialog's title shows only the page's origin, from extractOrigin. The dialog cannot be
     * cancelled, so the JsResult is settled only by the button listener. Returning true tells the
     * WebView not to show its own dialog.
     */
    override fun onJsAlert(view: WebView?, url: String, message: String?, result: JsResult): Boolean {
        return AlertDialog.Builder(activity)
            .setTitle(extractOrigin(url))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsResultClickListener(result, 0))
            .setCancelable(false)
            .show()
            .let{ true }
    }

    /**
     * OK and Cancel pass different codes to JsResultClickListener on the same JsResult. Since the
     * dialog cannot be cancelled, one of the two buttons must be pressed.
     */
    override fun onJsConfirm(view: WebView?, url: String, message: String?, result: JsResult): Boolean {
        return AlertDialog.Builder(activity)
            .setTitle(extractOrigin(url))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsResultClickListener(result, 1))
            .setNegativeButton(android.R.string.cancel, JsResultClickListener(result, 2))
            .setCancelable(false)
            .show()
            .let{true}
    }

    /**
     * Each step is wrapped on its own, so a failure while detaching or hiding does not skip
     * stopLoading, onPause or destroy. popupWebView is cleared in every case.
     */
    private fun destroyPopupWebView(wv: WebView?, activity: MainActivity) {
        try {
            val parent = wv?.parent as? ViewGroup
            if (parent != null) {
                try { parent.removeView(wv) } catch (e: Exception) { }
            }
            try { activity.popupContainer.removeAllViews(); activity.popupContainer.visibility = View.GONE } catch (e: Exception){}
            if (wv != null) runCatching { wv.stopLoading() }
            if (wv != null) runCatching { wv.onPause() }
            if (wv != null) runCatching { wv.destroy() }
        } catch (e: Exception) { }
        activity.popupWebView = null
        try { super.onCloseWindow(wv) } catch (e: Exception){}
    }

    companion object {
        fun extractOrigin(url: String): String {
            try {
                val u = URL(url)
                val host = u.host
                if (!host.isNullOrEmpty()) return "${u.protocol}://$host"
                if (url.startsWith("file:")) {
                    val file = u.file
                    if (file != null) return file
                }
            } catch (e: Exception) { }
            return url
        }

        // True when any entry contains any of the given tokens.
        fun List<String>.containsAny(vararg tokens: String): Boolean {
            // Matching is by substring: "video/mp4" matches the token "video", and ".JPG" matches
            // only after the caller lowercases it. An empty list gives false.
            if (isEmpty()) return false
            for (item in this) {
                for (token in tokens) {
                    if (item.contains(token)) return true
                }
            }
            return false
        }
    }
}
