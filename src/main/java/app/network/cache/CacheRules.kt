/*
 * Maps a resource URL to a caching Policy: whether to keep it on disk, under which key and for how
 * long. resolveCachePolicy parses the URL, then tests the lowercased path against an ordered chain
 * of rules where the first match wins, so exclusions for video, scripts and documents come before
 * the cacheable groups. stripVersionQuery builds the key most rules use by dropping version query
 * parameters, so one file fetched with different version tags shares an entry; avatars and covers
 * instead keep the full URL.
 */
package app.network.cache

import com.dravevio.chat.configs.Constant
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import java.util.concurrent.TimeUnit

object CacheRules {

    private val weekMillis: Long = TimeUnit.DAYS.toMillis(7)

    /** Короткий TTL для рангов, подарков и рамок. */
    val shortCacheMillis: Long = TimeUnit.DAYS.toMillis(21)

    /** Средний TTL для смайлов и эмотиконов. */
    val mediumCacheMillis: Long = TimeUnit.DAYS.toMillis(90)

    /** Длинный TTL: для /upload, аватаров, обложек и статики. */
    val longCacheMillis: Long = TimeUnit.DAYS.toMillis(365)

    private val avatarFileNameRegex = Regex("^(avatar_user\\d+_)\\d+\\.[a-z0-9]+$", RegexOption.IGNORE_CASE)

    private val userUploadFileNameRegex = Regex("^(user\\d+_)[a-f0-9]+(?:_tumb)?\\.[a-z0-9]+$", RegexOption.IGNORE_CASE)

    /**
     * allowDefaultsAndAddons only matters in the last rule, widening caching to default-image,
     * addon, avatar and cover paths that no earlier rule matched.
     */
    fun resolveCachePolicy(url: String, allowDefaultsAndAddons: Boolean): Policy {
        // If the URL cannot be parsed, the raw string serves as both path and key, so extension
        // and prefix checks then also see any query text.
        val parsed: ParsedUrl = try {
            val uri = URI(url)
            val path = uri.path.orEmpty()
            ParsedUrl(path = path, normalizedKey = stripVersionQuery(path, uri.query))
        } catch (_: URISyntaxException) {
            ParsedUrl(path = url, normalizedKey = url)
        }

        val lowerPath = parsed.path.lowercase()
        val lowerUrl = url.lowercase()

        // Video is never cached; the host test uses the whole URL, so it matches even when the
        // path has no video extension.
        if (videoExtensions.any(lowerPath::endsWith) ||
            lowerPath.contains("/video/") ||
            lowerUrl.contains("googlevideo.com")
        ) {
            return Policy(cacheable = false)
        }

        // Runs before the upload rule, so /upload/chat/data.json is still refused.
        if (assetExtensions.any(lowerPath::endsWith)) {
            return Policy(cacheable = false)
        }

        val normalizedKey = parsed.normalizedKey

        if (uploadPathPrefixes.any(lowerPath::startsWith)) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = longCacheMillis
            )
        }

        if (uploadDoublePathPrefixes.any(lowerPath::startsWith)) {
            return Policy(cacheable = false)
        }

        // Avatar and cover keys keep the full URL with its query, and versionAware is set, so each
        // version parameter gives a different key instead of sharing the stripped one.
        if (lowerPath.startsWith("/avatar/")) {
            return Policy(
                cacheable = true,
                cacheKey = url,
                ttlMs = longCacheMillis,
                versionAware = true
            )
        }

        if (lowerPath.startsWith("/cover/")) {
            return Policy(
                cacheable = true,
                cacheKey = url,
                ttlMs = longCacheMillis,
                versionAware = true
            )
        }

        // Checked before the generic image rule, so /emoticon/a.gif gets the 90-day
        // mediumCacheMillis rather than 365 days.
        if (lowerPath.contains("emoticon") || lowerPath.contains("/smile")) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = mediumCacheMillis
            )
        }

        // These substring tests match anywhere in the path, so /gifts/ or /frames/ also qualify;
        // all get the 21-day shortCacheMillis.
        if (lowerPath.contains("/rank") ||
            lowerPath.contains("/gift") ||
            lowerPath.contains("/frame") ||
            lowerPath.contains("/sucker") ||
            lowerPath.contains("customrank") ||
            lowerPath.contains("user_ranks") ||
            lowerPath.contains("black_gifts")
        ) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = shortCacheMillis
            )
        }

        if (lowerPath.startsWith("/default_images/") ||
            lowerPath.contains("/location/") ||
            lowerPath.contains("/sounds/") ||
            lowerPath.endsWith(".ico") ||
            lowerPath.endsWith(".svg")
        ) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = longCacheMillis
            )
        }

        if (fontExtensions.any(lowerPath::endsWith)) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = longCacheMillis
            )
        }

        if (lowerPath.endsWith(".mp3")) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = longCacheMillis
            )
        }

        if (imageExtensions.any(lowerPath::endsWith)) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = longCacheMillis
            )
        }

        // Uses contains rather than startsWith, catching these folders nested deeper, such as
        // /static/avatar/x.bin, when no extension rule matched.
        if (allowDefaultsAndAddons &&
            (
                lowerPath.contains("/default_images/") ||
                    lowerPath.contains("/addons/") ||
                    lowerPath.contains("/avatar/") ||
                    lowerPath.contains("/cover/")
                )
        ) {
            return Policy(
                cacheable = true,
                cacheKey = normalizedKey,
                ttlMs = longCacheMillis
            )
        }

        return Policy(cacheable = false)
    }

    /**
     * Example: path /a.png with query "v=3&&w=10", where v is among Constant.DISK_VERSION_KEYS,
     * gives "/a.png?w=10"; blank parts are dropped and keys compare ignoring case. If every part
     * is filtered out, the bare path is returned.
     */
    private fun stripVersionQuery(path: String, query: String?): String {
        if (query.isNullOrEmpty()) return path
        val filtered = query
            .split('&')
            .filter { part ->
                if (part.isBlank()) return@filter false
                val key = part.substringBefore('=').lowercase(Locale.ROOT)
                Constant.DISK_VERSION_KEYS.none { key.equals(it, ignoreCase = true) }
            }

        return if (filtered.isEmpty()) path else "$path?${filtered.joinToString("&")}"
    }

    private val uploadPathPrefixes = listOf(
        "/upload/chat/",
        "/upload/private/",
        "/upload/room/",
        "/upload/wall/",
        "/upload/news/"
    )

    private val uploadDoublePathPrefixes = listOf(
        "/upload/upload/"
    )

    private val imageExtensions = listOf(
        ".png", ".jpg", ".jpeg", ".webp", ".avif", ".gif"
    )

    private val videoExtensions = listOf(
        ".mp4", ".webm", ".mov", ".mkv", ".m4v", ".3gp", ".ts", ".m3u8", ".mpd"
    )

    private val fontExtensions = listOf(
        ".woff", ".woff2", ".ttf", ".otf"
    )

    private val assetExtensions = listOf(
        ".css", ".js", ".mjs", ".json", ".php", ".html", ".htm", ".xml"
    )

}
