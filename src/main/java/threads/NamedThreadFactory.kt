package threads

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Daemon threads named after their pool: kind 0 serves proxy clients, kind 1 relays proxy
 * streams, kind 2 maintains the image disk cache.
 */
class NamedThreadFactory(private val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(r: Runnable): Thread {
        val name = when (kind) {
            0 -> "proxy-client"
            1 -> "proxy-relay"
            else -> "web-image-cache"
        }
        return Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}
