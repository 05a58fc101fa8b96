package app.network.cache

import com.dravevio.chat.configs.Constant
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageDiskCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keysJoinVersionsAndAvatarVariantsAndPurgeKeepsOneFilePerUser() {
        val cache = ImageDiskCache(context)
        val a = cache.keysFor("https://h/a.png?v=1&x=2")
        val b = cache.keysFor("https://h/a.png?x=2&V=3")
        assertEquals(a[0], b[0])
        assertNotEquals(a[1], b[1])
        assertEquals(cache.keysFor("https://h/cover/user7_ab12.jpg")[0], cache.keysFor("https://h/cover/user7_ff_tumb.jpg")[0])

        val v100 = "https://h/avatar/avatar_user7_100.png"
        val v200 = "https://h/avatar/avatar_user7_200.png?v=1"
        val other = cache.fileFor("https://h/avatar/avatar_user8_100.png").apply { writeText("u8") }
        cache.fileFor(v100).apply { writeText("old"); setLastModified(System.currentTimeMillis() - 10_000) }
        val newest = cache.fileFor(v200).apply { writeText("new") }
        assertEquals(newest, cache.findFile(v100))
        val (prefix, alias) = cache.keysFor(v200)
        cache.purgeStale(prefix, alias)
        assertEquals(setOf(newest, other), cache.directoryOf().listFiles()!!.toSet())
    }

    @Test
    fun startTrimsLeastRecentlyUsedFilesToTheReducedCapAndLeavesTmpFiles() {
        val dir = File(context.cacheDir, Constant.CACHE_FOLDER_NAME).apply { mkdirs() }
        val cap = minOf(Constant.MAX_CACHE_SIZE_BYTES, (dir.usableSpace * Constant.CACHE_FREE_FRACTION_CAP).toLong())
        val now = System.currentTimeMillis()
        // Sparse files: four thirds of the cap in .cache files, the oldest file a .tmp being written
        listOf("w.cache.tmp", "f1.cache", "f2.cache", "f3.cache", "f4.cache").forEachIndexed { i, name ->
            File(dir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(cap / 3) } }
                .setLastModified(now - (10 - i) * 60_000L)
        }
        ImageDiskCache(context).executor.submit {}.get()
        assertEquals(listOf("f3.cache", "f4.cache", "w.cache.tmp"), dir.list()!!.sorted())
    }
}
