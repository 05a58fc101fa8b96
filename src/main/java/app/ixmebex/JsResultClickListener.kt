package app.ixmebex

import android.content.DialogInterface
import android.webkit.JsResult

/** The page's alert (kind 0: OK) and confirm (kind 1: OK, kind 2: Cancel) answers. */
class JsResultClickListener(private val result: JsResult, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind == 2) result.cancel() else result.confirm()
    }
}
