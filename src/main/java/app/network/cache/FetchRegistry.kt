package app.network.cache

import java.util.concurrent.ConcurrentHashMap

/** Cache keys with a background fetch in flight, and when each began (ms). */
object FetchRegistry {
    val inFlight = ConcurrentHashMap<String, Long>()
}
