package com.dravevio.chat.web

import tasks.TaskRunnable
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import kotlin.math.abs

/**
 * A WebView that throttles network image loading while the user scrolls.
 * - Optionally blocks image network loads during scroll to prioritize text.
 * Usage: replace default WebView in layouts or inflate programmatically.
 */
class ThrottledWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs, android.R.attr.webViewStyle) {
    /**
     * Main-looper handler, so the restore task always runs on the UI thread, where WebView
     * settings may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    var isThrottling = false // 节流
    // When true, image network loads are being blocked
    @Volatile
    var imagesBlocked = false

    /**
     * Platform slop distance in pixels; a finger that moves no further than this still counts as a
     * tap.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var tapCandidate = false
    private var downX = 0f
    private var downY = 0f

    // Configurable idle delay after scroll stops (ms)
    var idleDelayMs: Long = 400L

    // Feature flag to enable/disable throttling
    var throttleEnabled: Boolean = true
        set(value) {
            // Turning the flag off cancels any pending restore and unblocks images at once, so
            // nothing stays blocked with no timer left to clear it.
            field = value
            if (!value) {
                // Ensure we always restore immediately when disabled
                handler.removeCallbacks(restoreTask)
                settings.blockNetworkImage = false
                imagesBlocked = false
            }
        }

    /**
     * Posted after each scroll or touch step and removed before every repost, so only one pending
     * restore exists and it fires idleDelayMs after the last movement.
     */
    private val restoreTask = TaskRunnable(this, 7)

    init {
        isClickable = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (throttleEnabled) {
            settings.loadsImagesAutomatically = true
        }
        // A restore dropped at detachment runs again, so images do not stay blocked
        if (isThrottling) handler.postDelayed(restoreTask, idleDelayMs)
    }

    override fun onDetachedFromWindow() {
        // Drop the pending restore so the handler does not hold a reference to this view past
        // detachment.
        handler.removeCallbacks(restoreTask)
        super.onDetachedFromWindow()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!throttleEnabled) return
        // Detect scroll distance
        val dx = abs(l - oldl)
        val dy = abs(t - oldt)
        // Only a real position change counts; a zero delta leaves the blocked state and the timer
        // alone.
        if (dx + dy > 0) {
            if (!isThrottling) {
                isThrottling = true
            }
            // Block image network while scrolling; text still loads/renders
            if (throttleEnabled) {
                settings.blockNetworkImage = true
                imagesBlocked = true
            }
            // Reset timer
            handler.removeCallbacks(restoreTask)
            // Each scroll step pushes the restore back, so with the default of 400 ms images stay
            // blocked until 400 ms after the last step.
            handler.postDelayed(restoreTask, idleDelayMs)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!throttleEnabled) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tapCandidate = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                // Either axis past the slop ends tap candidacy; with a slop of 16 px, a move of 17
                // px on X alone is enough.
                if (dx > touchSlop || dy > touchSlop) {
                    tapCandidate = false
                    // Blocking starts only once per throttling episode; later moves rely on
                    // onScrollChanged to keep pushing the timer back.
                    if (!isThrottling) {
                        isThrottling = true
                        if (throttleEnabled) {
                            settings.blockNetworkImage = true
                            imagesBlocked = true
                        }
                        handler.removeCallbacks(restoreTask)
                        handler.postDelayed(restoreTask, idleDelayMs)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Finger lifted: reset the restore timer even if scroll already ended
                if (isThrottling) {
                    // Reposting on lift or cancel gives a full idle delay from the end of the
                    // gesture, even if scrolling stopped earlier.
                    handler.removeCallbacks(restoreTask)
                    handler.postDelayed(restoreTask, idleDelayMs)
                }
                // Treat as a click if user tapped without scroll
                if (event.actionMasked == MotionEvent.ACTION_UP && tapCandidate) {
                    // A click is raised only on UP, never on CANCEL, and only if no move passed
                    // the slop since DOWN.
                    super.performClick()
                }
            }
        }
        // Every event still reaches the WebView, so page scrolling and link handling keep working
        // beside the tap detection above.
        return super.onTouchEvent(event)
    }

    /**
     * Allow external code to force or release image blocking state.
     */
    fun setThrottlingNetworkImages(blocked: Boolean) {
        // The pending restore is left as it is.
        imagesBlocked = blocked
        settings.blockNetworkImage = blocked
    }
}
