package app.network.cache

import android.app.ActivityManager
import android.content.Context

/**
 * Function that dispatches on [kind] over the captured [target]; unknown kinds return [target].
 */
class SwitchThunk(private val target: Any?, private val kind: Int) : () -> Any? {
    /**
     * Each kind casts target to a fixed type, so a mismatched pair fails with ClassCastException
     * when invoked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        // Kind 0 is false whenever the activity service is missing or is not an ActivityManager.
        0 -> (target as WebImageLoader).appContext.getSystemService(Context.ACTIVITY_SERVICE)
            .let { it as? ActivityManager }?.isLowRamDevice ?: false
        else -> target
    }
}
