package app.network.cache

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GuardLockTest {
    @Test
    fun letsOneHolderThroughUntilItReleases() {
        assertTrue(GuardLock.semaphore.tryAcquire())
        GuardLock.guardFlag.set(true)
        assertFalse(GuardLock.semaphore.tryAcquire())
        // A release from a thread that did not set the flag adds no permit.
        Thread { GuardLock.releaseGuard() }.apply { start(); join() }
        assertFalse(GuardLock.semaphore.tryAcquire())
        GuardLock.releaseGuard()
        assertTrue(GuardLock.semaphore.tryAcquire())
        GuardLock.semaphore.release()
    }
}
