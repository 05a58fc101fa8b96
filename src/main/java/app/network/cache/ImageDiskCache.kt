/*
 * Stores downloaded web images as files in a web-image folder under the app cache, naming each
 * from two MD5 hashes: one of a normalized URL and one of the full URL. keysFor computes both
 * hashes, fileFor turns them into the path to write, and findFile or openByUrl look a URL up by
 * its normalized prefix alone, taking the newest matching variant. Reads refresh a file's
 * modification time, so trim's oldest-first deletion removes the least recently read images.
 * Construction queues a maintenance task on the single-thread executor, and the companion helpers
 * move, copy and hash.
 */
package app.network.cache

import tasks.TaskRunnable
import android.content.Context
import threads.NamedThreadFactory
import com.dravevio.chat.configs.Constant
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageDiskCache(context: Context) {
    private val dir: File = File(context.cacheDir, "web-image")
    /**
     * A single thread means queued tasks run one at a time, in submission order.
     */
    val executor: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(2))

    @Volatile
    private var lastTrimTime = 0L

    /**
     * Group 1 stops at the trailing underscore, so "/avatar/avatar_user42_123.png" and
     * "/avatar/avatar_user42_456.jpg" both normalize to "/avatar/avatar_user42_".
     */
    private val avatarPattern = Regex("^(/avatar/avatar_user\\d+_)\\d+\\.[a-z0-9]+$")
    /**
     * Thumbnail and full cover share one key: "/cover/user42_ab12_tumb.jpg" and
     * "/cover/user42_ab12.jpg" both become "/cover/user42_".
     */
    private val coverPattern = Regex("^(/cover/user\\d+_)[a-f0-9]+(?:_tumb)?\\.[a-z0-9]+$")

    init {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Schedule background maintenance asynchronously so that construction does not block the caller.
        // Throttle: at most once every 5 minutes
        val now = System.currentTimeMillis()
        // 5 * 60_000 is 300000 ms, so the task is queued only when at least five minutes have
        // passed since lastTrimTime.
        if (now - lastTrimTime >= 5 * 60_000) {
            lastTrimTime = now
            executor.execute(TaskRunnable(this, 6))
        }
    }

    fun directoryOf(): File = dir

    fun lastTrimTime(): Long = lastTrimTime

    fun setLastTrimTime(time: Long) {
        lastTrimTime = time
    }

    /**
     * Keeps the cache within its cap, the smaller of [Constant.MAX_CACHE_SIZE_BYTES] and
     * [Constant.CACHE_FREE_FRACTION_CAP] of the free space: past it, the least recently used
     * files go until [Constant.CACHE_REDUCTION_FACTOR] of the cap is left. `.tmp` files are left
     * alone, as they may still be written.
     */
    fun trim() {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // trimmed.
        val files = dir.listFiles(TmpFileFilter()) ?: return
        // If the free-space fraction were 0.1 with 2 GB usable, the cap could not exceed 200 MB,
        // whatever the fixed maximum is.
        val cap = minOf(Constant.MAX_CACHE_SIZE_BYTES, (dir.usableSpace * Constant.CACHE_FREE_FRACTION_CAP).toLong())
        var total = files.sumOf { it.length() }
        if (total <= cap) return
        val target = (cap * Constant.CACHE_REDUCTION_FACTOR).toLong()
        // Oldest modification time first; because the open methods refresh that time, these are
        // the files read least recently.
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= target) break
            val length = file.length()
            // The total drops only when a delete succeeds, so a file that cannot be deleted leaves
            // the loop to remove further files.
            if (file.delete()) total -= length
        }
    }

    fun findFile(url: String): File? {
        // Only the normalized hash is used, so every version of the same image matches.
        val prefix = keysFor(url)[0]
        val filter = CacheFilePrefixFilter(prefix)
        val children = dir.listFiles(filter)
        if (children == null || children.isEmpty()) return null
        var newest = children[0]
        var newestTime = newest.lastModified()
        if (children.size == 1) return newest
        // Take the file with the most recent timestamp as newest.
        for (i in 1..<children.size) {
            val f = children[i]
            val time = f.lastModified()
            // A strict comparison means that, on equal timestamps, the file listed earlier is
            // kept.
            if (newestTime < time) {
                newestTime = time
                newest = f
            }
        }
        return newest
    }

    fun openByUrl(url: String): FileInputStream? {
        val file = findFile(url) ?: return null
        val now = System.currentTimeMillis()
        // Touching a file only when it is more than a minute old avoids a filesystem write on
        // every read, while keeping it recent enough for trim and findFile.
        if (now - file.lastModified() > 60_000) {
            file.setLastModified(now)
        }
        return try {
            FileInputStream(file)
        } catch (e: IOException) {
            null
        }
    }

    fun openByKey(key: String): FileInputStream? {
        // The key is hashed as though it were a URL, giving the prefix_suffix name.
        var file = fileFor(key)
        if (!file.exists()) {
            // The single-hash name has no underscore, so the prefix filters used by findFile and
            // purgeStale never match it; only trim can remove it.
            file = File(dir, md5(key) + ".cache")
            if (!file.exists()) return null
        }
        val now = System.currentTimeMillis()
        if (now - file.lastModified() > 60_000) {
            file.setLastModified(now)
        }
        return try {
            FileInputStream(file)
        } catch (e: IOException) {
            null
        }
    }

    fun fileFor(url: String): File {
        val keys = keysFor(url)
        val prefix = keys[0]
        val suffix = keys[1]
        // URLs that differ only in version parameters share the prefix but not the suffix, so
        // their files sit side by side and findFile picks the newest one.
        return File(dir, prefix + "_" + suffix + ".cache")
    }

    /**
     * Returns the hashed normalized key (avatar/cover variants collapsed, version query
     * parameters dropped) and the hashed full URL.
     */
    fun keysFor(url: String): Array<String> {
        var path: String
        try {
            val uri = URI(url)
            // Scheme and host are not part of the normalized key, so the same path on two hosts
            // shares one prefix; an opaque URI has a null path, which becomes "".
            path = uri.path ?: ""
            val avatarMatch = avatarPattern.matchEntire(path)
            if (avatarMatch != null) {
                path = avatarMatch.groupValues[1]
            } else {
                val coverMatch = coverPattern.matchEntire(path)
                if (coverMatch != null) {
                    path = coverMatch.groupValues[1]
                }
            }
            val query = uri.query
            if (query != null && query.length != 0) {
                val builder = StringBuilder()
                for (param in query.split("&")) {
                    // Empty pieces, as produced by "&&" or a trailing "&", are skipped.
                    if (param.isEmpty()) continue
                    val eq = param.indexOf("=")
                    val name = if (eq >= 0) param.substring(0, eq) else param
                    // Parameter names are compared in lower case. If "v" were a version key,
                    // "/img/a.png?v=3&w=100" would become "/img/a.png?w=100", with the kept
                    // parameters in their original order.
                    if (!diskVersionKeys.contains(name.lowercase(Locale.ROOT))) {
                        if (builder.isNotEmpty()) {
                            builder.append("&")
                        }
                        builder.append(param)
                    }
                }
                if (builder.isNotEmpty()) {
                    path = "$path?$builder"
                }
            }
        } catch (e: URISyntaxException) {
            // An unparsable URL is hashed whole, so both keys are equal.
            path = url
        }
        return arrayOf(md5(path), md5(url))
    }

    fun purgeStale(prefix: String, version: String) {
        // The delete results are ignored; a file that cannot be deleted simply stays.
        val files = dir.listFiles(StaleCacheFilter(prefix, version))
        if (files != null) {
            for (file in files) {
                file.delete()
            }
        }
    }

    companion object {
        /**
         * Built once, so the lookup in keysFor is a set membership test.
         */
        val diskVersionKeys: Set<String> = Constant.DISK_VERSION_KEYS.toSet()

        /** Moves [src] to [dst], falling back to a copy when renaming fails; [src] is always deleted then. */
        @JvmStatic
        @Throws(IOException::class)
        fun moveFile(src: File, dst: File) {
            // Freeing the target first, because what renameTo does with an existing destination
            // depends on the platform.
            if (dst.exists()) {
                dst.delete()
            }
            // renameTo can fail, for example across filesystems, and the copy then takes over.
            if (!src.renameTo(dst)) {
                try {
                    FileInputStream(src).use { input ->
                        FileOutputStream(dst).use { output ->
                            val buffer = ByteArray(Constant.COPY_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                            }
                            output.flush()
                        }
                    }
                } finally {
                    // This also runs when the copy throws: src is deleted, dst may hold only part
                    // of the data, and the exception still propagates.
                    src.delete()
                }
            }
        }

        /** Renames [src] to [dst], falling back to a copy that leaves [src] in place. */
        @JvmStatic
        @Throws(IOException::class)
        fun renameOrCopy(src: File, dst: File) {
            // Without this check, deleting dst would delete the source itself.
            if (src == dst) return
            if (dst.exists()) {
                dst.delete()
            }
            if (!src.renameTo(dst)) {
                // If the copy throws, the exception propagates and src stays intact.
                FileInputStream(src).use { input ->
                    FileOutputStream(dst).use { output ->
                        val buffer = ByteArray(Constant.COPY_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
            }
        }

        @JvmStatic
        fun md5(s: String): String {
            return try {
                val digest = MessageDigest.getInstance("MD5")
                digest.update(s.toByteArray(Charsets.UTF_8))
                val bytes = digest.digest()
                val builder = StringBuilder(bytes.size * Constant.HEX_MULTIPLIER)
                for (b in bytes) {
                    builder.append(String.format(Constant.HEX_FORMAT, b.toInt() and Constant.HEX_MASK))
                }
                builder.toString()
            } catch (e: NoSuchAlgorithmException) {
                // The fallback is a decimal hashCode, so names stay usable but are shorter and
                // more likely to collide.
                s.hashCode().toString()
            }
        }
    }
}
