package app.ixmebex

import android.content.DialogInterface
import com.dravevio.chat.activities.MainActivity

/** A cancelled upload picker ends the page's file request with no files. */
class PickerCancelListener(private val activity: MainActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = null
        activity.clearPendingCaptureFiles(deleteFiles = true)
    }
}
