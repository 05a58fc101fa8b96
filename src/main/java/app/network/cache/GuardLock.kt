/*
 * Holds one shared single-permit semaphore and a per-thread flag that decides whether releasing it
 * is allowed.
 */
package app.network.cache

import java.util.concurrent.Semaphore

abstract class GuardLock {
    companion object {
        val semaphore = Semaphore(1)
        val guardFlag = ThreadLocal<Boolean?>()

        @JvmStatic
        fun releaseGuard() {
            if (guardFlag.get() == true) {
                // Clearing the flag before releasing makes a second call on the same thread do
                // nothing.
                guardFlag.remove()
                semaphore.release()
            }
        }

    }
}
