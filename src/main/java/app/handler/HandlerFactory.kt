/*
 * Creates a main-looper or other-looper Handler whose messages are asynchronous where the platform
 * allows it. It falls back to an ordinary Handler when no such constructor is found.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object HandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Build the main-thread dispatcher eagerly; a failure is swallowed.
        runCatching { createHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()
    }

    fun createHandler(looper: Looper): Handler {
        // From API 28 the static factory Handler.createAsync is looked up and invoked
        // reflectively, with a null receiver because it is static.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            try {
                // Below API 28 it tries the three-argument constructor (looper, callback, async)
                // with a null callback and async set to true.
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    java.lang.Boolean.TYPE
                ).newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Only NoSuchMethodException falls back here; any other reflection failure
                // propagates to the caller.
                Handler(looper)
            }
        }
    }
}
