package fallback

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.e0_2
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import util.LazyValue
import lru.LruCache

/**
 * Site fallback manager.
 * Keeps the persisted index of the site in use and resolves it against
 * [Constant.CHAT_BACKUP_URLS].
 */
class FallbackManager(activity: MainActivity) {

    private val prefs: SharedPreferences = activity.applicationContext.getSharedPreferences("fallback_manager", Context.MODE_PRIVATE)

    private val lazyStore = LazyValue(e0_2(4))

    @Volatile
    private var siteIndex: Int = prefs.getInt("site_index", 0)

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


    companion object {
        @Volatile
        var instance: FallbackManager? = null
        val limiter = LruCache(10)

        /** Prepend https:// to a URL that has no scheme; leave an already-schemed URL untouched. */
        fun withScheme(url: String): String =
            if (url.startsWith("http", ignoreCase = true)) url else "https://$url"
    }
}
