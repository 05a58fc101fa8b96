/*
 * Picks out the superseded variants sharing a key prefix, so purging keeps only the file named by
 * the current version.
 */
package app.network.cache

import java.io.File
import java.io.FilenameFilter

/**
 * Matches `${prefix}_*.cache` files except `${prefix}_${version}.cache`.
 */
class StaleCacheFilter(private val prefix: String, private val version: String) :
    FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean =
        name.startsWith("${prefix}_") && name.endsWith(".cache") &&
            name != "${prefix}_$version.cache"
}
