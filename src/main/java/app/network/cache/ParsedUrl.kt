package app.network.cache

/** URL 解析后的简洁封装 */
data class ParsedUrl(val path: String, val normalizedKey: String)
