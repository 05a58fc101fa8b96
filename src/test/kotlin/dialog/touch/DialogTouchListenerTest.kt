package dialog.touch

import android.app.Dialog
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DialogTouchListenerTest {
    @Test
    fun forwardsOutsideTouchesOnly() {
        val app = RuntimeEnvironment.getApplication()
        val received = mutableListOf<Int>()
        val dialog = object : Dialog(app) {
            override fun onTouchEvent(event: MotionEvent): Boolean {
                received += event.action
                return true
            }
        }
        val root = FrameLayout(app)
        val content = View(app).apply { id = android.R.id.content }
        root.addView(content)
        root.layout(0, 0, 200, 200)
        content.layout(50, 50, 150, 150)
        val listener = DialogTouchListener(dialog, Rect())
        fun up(x: Float, y: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0)

        assertFalse(listener.onTouch(root, up(100f, 100f)))
        assertTrue(received.isEmpty())
        assertTrue(listener.onTouch(root, up(10f, 10f)))
        assertEquals(listOf(MotionEvent.ACTION_OUTSIDE), received)
    }
}
