/*
 * Lets touches outside a dialog's content view reach the dialog as outside touches, with the
 * padding offsetting the content bounds.
 */
package dialog.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class DialogTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    public final int top;
    public final int left;
    public final int touchSlop;

    public DialogTouchListener(Dialog dialog, Rect padding) {
        this.dialog = dialog;
        left = padding.left;
        top = padding.top;

        ViewConfiguration config = ViewConfiguration.get(dialog.getContext());
        // The window touch slop sets how far off-window the synthesized point is placed on older
        // versions.
        touchSlop = config.getScaledWindowTouchSlop();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        View view = v.findViewById(android.R.id.content);
        int bottom = top + view.getTop();
        int right = left + view.getLeft();

        int width = right + view.getWidth();
        int height = bottom + view.getHeight();
        // The box is the content view's frame shifted by the padding's left and top, and touches
        // inside it are left to the views.
        RectF bounds = new RectF(right, bottom, width, height);
        if (bounds.contains(event.getX(), event.getY()))
            return false;

        MotionEvent copy = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP)
            copy.setAction(MotionEvent.ACTION_OUTSIDE);
        // Below API 28 the copy becomes ACTION_DOWN at a point more than the slop beyond the
        // top-left corner, which overrides any ACTION_OUTSIDE set above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            copy.setAction(MotionEvent.ACTION_DOWN);
            copy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(copy);
    }

}
