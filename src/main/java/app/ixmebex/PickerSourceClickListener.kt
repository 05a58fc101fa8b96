package app.ixmebex

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.dravevio.chat.activities.MainActivity

/** Opens the source picked in the upload picker; its result reaches the page through fileChooserLauncher. */
class PickerSourceClickListener(
    private val options: List<ChooserItem>,
    private val activity: MainActivity,
    private val chromeClient: MainWebChromeClient,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (options[which].id) {
            1 -> launchCapture(MediaStore.ACTION_IMAGE_CAPTURE, chromeClient.createImageCaptureUri())
            2 -> launchCapture(MediaStore.ACTION_VIDEO_CAPTURE, chromeClient.createVideoCaptureUri())
            3 -> activity.fileChooserLauncher.launch(contentIntent("audio/*"))
            else -> activity.fileChooserLauncher.launch(contentIntent("*/*"))
        }
    }

    private fun contentIntent(type: String) = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        this.type = type
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // The camera writes into outUri; without the camera permission the intent waits in
    // lastChooserIntent until cameraPermissionLauncher's grant.
    private fun launchCapture(action: String, outUri: android.net.Uri?) {
        val intent = Intent(action).apply {
            if (outUri != null) putExtra(MediaStore.EXTRA_OUTPUT, outUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            activity.fileChooserLauncher.launch(intent)
        } else {
            activity.lastChooserIntent = intent
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
