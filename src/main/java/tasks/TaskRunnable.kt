package tasks

import app.network.cache.ImageDiskCache
import com.dravevio.chat.web.ThrottledWebView

/**
 * Kind 6: start-up maintenance of an [ImageDiskCache] (trim to its cap).
 * Kind 7: the end of a scroll on a [ThrottledWebView]: network images load again.
 */
class TaskRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            6 -> (target as ImageDiskCache).trim()
            7 -> (target as ThrottledWebView).apply {
                isThrottling = false
                imagesBlocked = false
                settings.blockNetworkImage = false
            }
        }
    }
}
