/*
 * Lets directory listings pick out every cache file that belongs to one hashed key prefix.
 */
package app.network.cache

import java.io.File
import java.io.FilenameFilter

/**
 * Matches cache files named `${prefix}_*.cache`.
 */
class CacheFilePrefixFilter(private val prefix: String) : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean =
        name.startsWith("${prefix}_") && name.endsWith(".cache")
}
