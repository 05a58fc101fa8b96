package androidx.activity

import app.network.cache.HttpClientProvider
import com.dravevio.chat.network.DohResolver
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Kind 4: builds FallbackManager's client for HEAD probes of the sites (redirects count as answers). */
class ProbeClientFactory(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        4 -> OkHttpClient.Builder()
            .dns(DohResolver)
            .connectionPool(HttpClientProvider.connectionPool)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        else -> null
    }
}
