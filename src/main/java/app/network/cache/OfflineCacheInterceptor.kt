/*
 * While NetworkStatus reports no network, rewrites each request to only-if-cached, accepting
 * entries up to 7 days stale; OkHttp then answers from the cache or with a 504 instead of using
 * the network.
 */
package app.network.cache

import android.content.Context
import connectivity.NetworkStatus
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

class OfflineCacheInterceptor(
    private val appContext: Context
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        if (!NetworkStatus.isNetworkAvailable(appContext)) {
            val cacheControl = CacheControl.Builder()
                .onlyIfCached()
                .maxStale(7, TimeUnit.DAYS)
                .build()
            request = request.newBuilder().cacheControl(cacheControl).build()
        }
        return chain.proceed(request)
    }
}
