package app.network.cache

/**
 * 缓存策略：
 * - cacheable：是否进入缓存体系
 * - cacheKey：命中键
 * - ttlMs：目标 TTL（毫秒）
 * - versionAware：是否需要版本感知
 */
data class Policy(
    val cacheable: Boolean,
    val cacheKey: String = "",
    val ttlMs: Long = 0L,
    val versionAware: Boolean = false
)
