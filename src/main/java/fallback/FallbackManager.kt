package fallback

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ProbeClientFactory
import androidx.core.content.edit
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import util.LazyValue
import lru.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Site fallback manager.
 * Keeps the persisted index of the site in use and resolves it against
 * [Constant.CHAT_BACKUP_URLS].
 */
class FallbackManager(activity: MainActivity) {

    val prefs: SharedPreferences = activity.applicationContext.getSharedPreferences("fallback_manager", Context.MODE_PRIVATE)

    private val lazyClient = LazyValue(ProbeClientFactory(4))

    /** Client for the HEAD probes of the sites. */
    val client: OkHttpClient get() = lazyClient.get() as OkHttpClient

    @Volatile
    var siteIndex: Int = prefs.getInt("site_index", 0)

    /**
     * Return the site currently in use (scheme-prefixed).
     */
    fun currentBaseUrl(): String {
        val sites = Constant.CHAT_BACKUP_URLS
        if (sites.isEmpty()) {
            // With no backup sites, the primary URL is used with https prepended.
            return "https://" + Constant.CHAT_URL
        }
        // A stored index past the end is clamped to the last site, so a shorter backup list cannot
        // cause an out-of-range read.
        val site = sites[siteIndex.coerceAtMost(sites.size - 1)]
        // The scheme check is case-sensitive here, while withScheme ignores case.
        return if (site.startsWith("http")) site else "https://$site"
    }

    fun saveSiteIndex() = prefs.edit { putInt("site_index", siteIndex) }

    /** Index of the backup site served from [host], or null when no backup has that host. */
    fun committedSiteIndexFor(host: String): Int? =
        Constant.CHAT_BACKUP_URLS.indexOfFirst { android.net.Uri.parse(withScheme(it)).host.equals(host, ignoreCase = true) }
            .takeIf { it >= 0 }

    /** The first backup site (scheme-prefixed) that answers a HEAD request, or null when none does. */
    suspend fun findAvailableHost(): String? = withContext(Dispatchers.IO) {
        Constant.CHAT_BACKUP_URLS.map(::withScheme).firstOrNull { url ->
            try {
                client.newCall(Request.Builder().url(url).head().build()).execute().use { it.code in 200..399 }
            } catch (e: Exception) {
                false
            }
        }
    }


    companion object {
        @Volatile
        var instance: FallbackManager? = null
        val limiter = LruCache<String, Int>(10)

        fun getInstance(activity: MainActivity): FallbackManager =
            instance ?: synchronized(this) { instance ?: FallbackManager(activity).also { instance = it } }

        /** Prepend https:// to a URL that has no scheme; leave an already-schemed URL untouched. */
        fun withScheme(url: String): String =
            if (url.startsWith("http", ignoreCase = true)) url else "https://$url"
    }
}
