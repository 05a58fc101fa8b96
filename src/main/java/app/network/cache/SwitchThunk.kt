package app.network.cache

import android.app.ActivityManager
import android.content.Context
import kotlin.jvm.internal.p_2
import okhttp3.Handshake
import okhttp3.internal.connection.ConnectPlan
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.ws.RealWebSocket
import okhttp3.internal.ws.WebSocketWriter
import okio.internal.ResourceFileSystem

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
        1 -> Handshake.a(target as () -> Any?)
        2 -> ConnectPlan.b(target as Handshake)
        3 -> Http2Connection.g(target as Http2Connection)
        4 -> RealWebSocket.b(target as RealWebSocket)
        5 -> RealWebSocket.a(target as WebSocketWriter)
        6 -> RealWebSocket.c(target as p_2)
        7 -> ResourceFileSystem.b(target as ResourceFileSystem)
        else -> target
    }
}
