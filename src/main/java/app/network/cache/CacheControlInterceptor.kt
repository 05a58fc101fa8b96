/*
 * Network interceptor that gives responses without a Cache-Control header a 60-second max-age, so
 * the disk cache can store and reuse them briefly.
 */
package app.network.cache

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

class CacheControlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // Если ответ без Cache-Control, добавляем разумный максимум
        val hasCacheHeader = response.header("Cache-Control") != null
        // Any existing Cache-Control value counts as present and is kept unchanged, even one that
        // forbids storing.
        if (!hasCacheHeader) {
            val cc = CacheControl.Builder()
                .maxAge(60, TimeUnit.SECONDS)
                .build()
            return response.newBuilder()
                .header("Cache-Control", cc.toString())
                .build()
        }

        return response
    }
}
