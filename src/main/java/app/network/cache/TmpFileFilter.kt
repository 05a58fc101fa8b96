/*
 * Hides in-progress temporary files from directory listings so trimming never deletes them.
 */
package app.network.cache

import java.io.File
import java.io.FilenameFilter

/**
 * Skips `.tmp` files.
 */
class TmpFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean = !name.endsWith(".tmp")
}
