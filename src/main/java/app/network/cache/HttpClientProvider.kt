/*
 * Holds one process-wide OkHttpClient, created lazily on the first getClient call, with a 50 MB
 * disk cache, a shared connection pool of 32 idle connections kept 5 minutes, DNS through
 * DohResolver, and dispatcher limits read from resources and capped on low-RAM devices. Requests
 * pass OfflineCacheInterceptor before the cache and CacheControlInterceptor after the network.
 * This forces offline requests to the cache and makes headerless responses storable.
 * applyConcurrencyLimits later retunes the same dispatcher, creating the client first if needed.
 */
package app.network.cache

import android.app.ActivityManager
import android.content.Context
import com.dravevio.chat.R
import com.dravevio.chat.network.DohResolver
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/** Единый OkHttpClient с дисковым кэшем. */
object HttpClientProvider {
    private const val DISK_CACHE_BYTES = 50L * 1024 * 1024 // 50 MB

    /**
     * Volatile so the unlocked read in getClient sees a fully built client.
     */
    @Volatile private var sharedClient: OkHttpClient? = null
    /** Общий пул соединений с узлами. Один пул переиспользуется всеми запросами. */
    val connectionPool: ConnectionPool = ConnectionPool(
        /* maxIdleConnections = */ 32,
        /* keepAliveDuration  = */ 5,
        /* timeUnit           = */ TimeUnit.MINUTES
    )

    private fun buildClient(context: Context): OkHttpClient {
        val cacheDir = File(context.cacheDir, "okhttp-web-cache")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        val cache = Cache(cacheDir, DISK_CACHE_BYTES)

        val res = context.applicationContext.resources
        // Лимиты Dispatcher из ресурсов; на устройствах с малым объёмом памяти — урезаем
        val dispatcher = Dispatcher().apply {
            // If a resource value is missing, the catch uses 64 total and 12 per host; on a
            // low-RAM device these become 24 and 6, as minOf(64, 24) and minOf(12, 6) show.
            try {
                val maxReq = res.getInteger(R.integer.net_max_requests)
                maxRequests = if ((context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true) minOf(maxReq, 24) else maxReq
                val maxReqHost = res.getInteger(R.integer.net_max_requests_per_host)
                maxRequestsPerHost = if ((context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true) minOf(maxReqHost, 6) else maxReqHost
            } catch (_: Exception) {
                maxRequests = if ((context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true) minOf(64, 24) else 64
                maxRequestsPerHost = if ((context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true) minOf(12, 6) else 12
            }
        }

        // The application interceptor sees the request before the cache, so its only-if-cached
        // header governs lookups; the network interceptor rewrites responses before the cache
        // stores them.
        return OkHttpClient.Builder()
            .dns(DohResolver)
            .connectionPool(connectionPool)
            .cache(cache)
            .dispatcher(dispatcher)
            .addInterceptor(OfflineCacheInterceptor(context))
            .addNetworkInterceptor(CacheControlInterceptor())
            .build()
    }

    /**
     * Double-checked locking: the second read inside synchronized stops two threads from both
     * building a client. The first caller's context decides the cache directory and the offline
     * checks; later contexts are ignored.
     */
    fun getClient(context: Context): OkHttpClient {
        val existing = sharedClient
        if (existing != null) return existing
        return synchronized(this) {
            val retry = sharedClient
            if (retry != null) retry else {
                val appContext = context.applicationContext
                val built = buildClient(appContext)
                sharedClient = built
                built
            }
        }
    }

    /** Пересчитывает лимиты dispatcher; при reduceLimits — вдвое меньше. */
    fun applyConcurrencyLimits(context: Context, reduceLimits: Boolean) {
        try {
            val res = context.applicationContext.resources
            val maxReq = try {
                res.getInteger(R.integer.net_max_requests)
            } catch (_: Exception) { 64 }
            val maxReqHost = try {
                res.getInteger(R.integer.net_max_requests_per_host)
            } catch (_: Exception) { 12 }

            // На устройствах с малым объёмом памяти (low RAM) — урезаем
            val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val lowRam = am?.isLowRamDevice == true
            val effectiveMax = if (lowRam) minOf(maxReq, 24) else maxReq
            val effectiveMaxHost = if (lowRam) minOf(maxReqHost, 6) else maxReqHost

            val client = getClient(context)
            val dispatcher = client.dispatcher

            // Halving with floors: 64 and 12 become 32 and 6, low-RAM 24 and 6 become 12 and 3,
            // and very small resource values stop at 6 and 2.
            if (reduceLimits) {
                // Урезанные лимиты
                dispatcher.maxRequests = maxOf(6, effectiveMax / 2)
                dispatcher.maxRequestsPerHost = maxOf(2, effectiveMaxHost / 2)
            } else {
                dispatcher.maxRequests = effectiveMax
                dispatcher.maxRequestsPerHost = effectiveMaxHost
            }
        } catch (_: Exception) {
            // Игнорируем — лимиты остаются прежними
        }
    }
}
