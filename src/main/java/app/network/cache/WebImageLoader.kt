/*
 * Downloads web images through an OkHttp client that resolves names with DohResolver, may
 * downsample and re-encode them, stores them in an ImageDiskCache and returns a FileInputStream.
 * open compares the cached file's age with ttlMs and then serves the disk copy, queues a
 * background refresh through scheduleFetch, or downloads synchronously through fetchToCache.
 * scheduleFetch removes duplicate requests with the FetchRegistry.inFlight map, and FetchRequest
 * runs on a four-thread pool shared by every loader and releases its key when it finishes.
 * fetchToCache streams the body to a temp file, may shrink it under the GuardLock semaphore, moves
 * it into the cache directory and now and then queues a trim.
 */
package app.network.cache

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.dravevio.chat.R
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import com.dravevio.chat.network.DohResolver
import util.LazyValue
import connectivity.NetworkStatus
import okhttp3.Dispatcher
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * WebImageLoader：经 DoH 下载网页图片，可选降采样再编码，写入磁盘缓存后返回输入流。
 */
class WebImageLoader(activity: MainActivity) {

    /**
     * The application context is kept so that the loader does not hold a reference to the
     * activity.
     */
    val appContext: Context = activity.applicationContext

    // ===== 并发下载执行器 =====
    companion object {
        /**
         * It lives in the companion object, so every WebImageLoader instance shares the same four
         * named threads for background refreshes.
         */
        val downloadExecutor: ExecutorService =
            Executors.newFixedThreadPool(4) { r -> Thread(r, "web-image-dl") }
    }

    // 降级模式判定（延迟计算）
    private val reducedMode = LazyValue { SwitchThunk(this, 0)() as Boolean }

    val diskCache: ImageDiskCache =
        ImageDiskCache(appContext)

    // 远端抓取：禁用 OkHttp 缓存，使用 DoH 解析
    private val httpClient = HttpClientProvider.getClient(appContext).newBuilder()
        .cache(null)
        .dns(DohResolver)
        .dispatcher(Dispatcher().apply {
            // 并发上限取自资源，降级模式下封顶
            try {
                val maxTotal = appContext.resources.getInteger(R.integer.image_max_requests)
                // In reduced mode the resource limits are capped, so a resource value of 8 becomes
                // 4 total requests and 2 per host.
                maxRequests = if (reducedMode.get()) minOf(maxTotal, 4) else maxTotal
                val maxPerHost = appContext.resources.getInteger(R.integer.image_max_requests_per_host)
                maxRequestsPerHost = if (reducedMode.get()) minOf(maxPerHost, 2) else maxPerHost
            } catch (_: Exception) {
                maxRequests = if (reducedMode.get()) minOf(3, 4) else 3
                maxRequestsPerHost = if (reducedMode.get()) minOf(1, 2) else 1
            }
        })
        .build()

    /**
     * Created at construction so that File.createTempFile in fetchToCache has an existing
     * directory to write into.
     */
    private val tempDir: File =
        File(appContext.cacheDir, "web-image-tmp").apply { if (!exists()) mkdirs() }

    // ===== 对外：打开缓存内容 =====
    fun open(
        cacheKey: String,
        url: String,
        ttlMs: Long,
        immutable: Boolean,
        versionAware: Boolean
    ): FileInputStream? {
        // age stays null when neither candidate file exists or its modification time is 0, and
        // only then do steps 3 and 4 run.
        var f = diskCache.fileFor(cacheKey)
        // 主文件不存在时，尝试按键名直接命名的 .cache 文件
        if (!f.exists()) f = File(diskCache.directoryOf(), "${ImageDiskCache.md5(cacheKey)}.cache")
        val age = if (f.exists() && f.lastModified() > 0L) System.currentTimeMillis() - f.lastModified() else null
        val online = NetworkStatus.isOnline(appContext)

        // 1) 未失效：直接用
        if (age != null && age <= ttlMs) return diskCache.openByKey(cacheKey)

        // 2) 已失效：有网且非不可变 ⇒ 异步刷新；立即返回旧内容
        if (age != null && age > ttlMs) {
            // Immutable entries are never refreshed, so they keep serving the stale copy.
            if (online && !immutable) scheduleFetch(cacheKey, url)
            return diskCache.openByKey(cacheKey)
        }

        // 3) 版本感知（兜底）
        if (versionAware) {
            // This path looks the file up with findFile and opens it with openByUrl instead of
            // fileFor and openByKey, and it uses the same age rules as steps 1 and 2.
            val existing = diskCache.findFile(cacheKey)
            val ageV = if (existing != null && existing.lastModified() > 0L)
                System.currentTimeMillis() - existing.lastModified() else null
            if (ageV != null && ageV <= ttlMs) return diskCache.openByUrl(cacheKey)
            if (ageV != null && ageV > ttlMs) {
                if (online && !immutable) scheduleFetch(cacheKey, url)
                return diskCache.openByUrl(cacheKey)
            }
        }

        // 4) 无磁盘旧版
        return try {
            // When online and not immutable, the download blocks the calling thread. Otherwise, or
            // on an IOException, the lookup falls back to openByUrl and then openByKey and may
            // return null.
            if (online && !immutable) fetchToCache(cacheKey, url)
            else diskCache.openByUrl(cacheKey) ?: diskCache.openByKey(cacheKey)
        } catch (_: IOException) {
            diskCache.openByUrl(cacheKey) ?: diskCache.openByKey(cacheKey)
        }
    }

    // ===== 下载请求 =====
    private class FetchRequest(
        private val loader: WebImageLoader,
        private val cacheKey: String,
        private val url: String
    ) : Runnable {
        /**
         * IOExceptions are swallowed, and the finally block frees the key even on other errors so
         * that later refreshes are not blocked.
         */
        override fun run() {
            try {
                loader.fetchToCache(cacheKey, url)
            } catch (_: IOException) {
                // ignore
            } finally {
                FetchRegistry.inFlight.remove(cacheKey)
            }
        }
    }

    fun scheduleFetch(cacheKey: String, url: String) {
        // 记录“拉起时间戳”，用于同名互斥与过期清理
        val now = System.currentTimeMillis()
        val map = FetchRegistry.inFlight
        // —— 条目过多时清理长时间未完成的 in-flight，避免异常导致键一直占用（120s 过期）
        if (map.size > 64) {
            val it = map.entries.iterator()
            while (it.hasNext()) {
                val e = it.next()
                val ts: Long = e.value
                if (now - ts > 120_000L) it.remove()
            }
        }
        // 同名互斥：若已有拉取在飞，这次直接让出
        if (map.putIfAbsent(cacheKey, now) != null) return
        try {
            // If the executor rejects the task, the key is removed at once, because FetchRequest
            // will never release it.
            downloadExecutor.execute(FetchRequest(this, cacheKey, url))
        } catch (e: Throwable) {
            FetchRegistry.inFlight.remove(cacheKey)
        }
    }

    // ===== 主下载逻辑（含原子写盘）=====
    fun fetchToCache(cacheKey: String, url: String): FileInputStream {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "image/*,audio/*,*/*")
            .header("Accept-Encoding", "identity")
            .header("User-Agent", "Quillpost-WebView-Cache")
            .build()

        // The call is synchronous. A non-2xx response is closed and thrown as an IOException,
        // which open or FetchRequest then catches.
        val resp = httpClient.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("HTTP ${resp.code} for $url")
        }
        val body = resp.body

        // The test looks at the end of the whole URL, so "a.png?w=100" does not count as an image
        // and is stored exactly as downloaded.
        val lower = url.lowercase()
        val isImageByExt = lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
                lower.endsWith(".webp") || lower.endsWith(".avif") || lower.endsWith(".gif")
        // A missing resource turns downscaling off.
        val downscaleEnabled: Boolean = try {
            appContext.resources.getBoolean(R.bool.image_downscale_enabled)
        } catch (_: Exception) {
            false
        }

        // 1) 直接写临时文件，避免整图一次性读入内存
        val tmpSrc = File.createTempFile("img_", ".tmp", tempDir)
        try {
            // The finally block closes the response even when the copy fails.
            body.byteStream().use { input -> tmpSrc.outputStream().use { out -> input.copyTo(out) } }
        } finally {
            resp.close()
        }

        // 2) 可选：图片限尺再编码（GIF/AVIF 跳过；失败都不影响主流程）
        if (isImageByExt && downscaleEnabled) {
            runCatching {
                val urlLower = url.lowercase()
                if (urlLower.endsWith(".gif")) return@runCatching

                val ifmt = when {
                    urlLower.endsWith(".png") -> Bitmap.CompressFormat.PNG
                    urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") -> Bitmap.CompressFormat.JPEG
                    // WEBP_LOSSY exists only from API 30, so on older devices WebP files fall
                    // through to null and are left as they are.
                    urlLower.endsWith(".webp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                        Bitmap.CompressFormat.WEBP_LOSSY
                    else -> null
                }
                if (ifmt == null) return@runCatching

                val origLen = tmpSrc.length()
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(tmpSrc.absolutePath, bounds)
                val ow = bounds.outWidth
                val oh = bounds.outHeight
                if (ow <= 0 || oh <= 0) return@runCatching

                val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val lowRam = am?.isLowRamDevice == true
                val CAP_PER_SIDE = if (lowRam) 1280 else 1920
                val CAP_TOTAL_PIX = if (lowRam) 2_000_000 else 4_000_000
                // Example on a normal-RAM device: 4000x3000 is 12 M pixels, which is above 4 M, so
                // the image is downscaled.
                val shouldDown = ow.toLong() * oh.toLong() > CAP_TOTAL_PIX
                // 像素未超限且文件不大：无需处理
                if (!shouldDown && origLen <= 1_500_000L) return@runCatching

                var s = 1
                // The sample size doubles until both sides and the pixel total fit, with an upper
                // bound of 32. For 4000x3000: at s=2 the width is 2000, still above 1920; at s=4
                // it is 1000x750, so s=4.
                while ((ow / s) > CAP_PER_SIDE || (oh / s) > CAP_PER_SIDE ||
                    ((ow / s).toLong() * (oh / s).toLong()) > CAP_TOTAL_PIX
                ) { s = s shl 1; if (s >= 32) break }
                // A file over 1.5 MB with an acceptable pixel total but a side that is too long,
                // such as 3000x1000, still gets s=2 and is re-encoded.
                if (s <= 1 && !shouldDown) return@runCatching

                val opts = BitmapFactory.Options().apply {
                    inSampleSize = s
                    // PNG and WebP keep ARGB_8888 to preserve alpha; JPEG uses RGB_565, which
                    // needs half the bytes per pixel.
                    inPreferredConfig = if (urlLower.endsWith(".png") || urlLower.endsWith(".webp"))
                        Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                }

                // 限制解码+再编码的并发：拿不到许可则跳过
                val acquired = GuardLock.semaphore.tryAcquire()
                // Decoding is skipped when no permit is free. releaseGuard in the finally block
                // runs only after a permit was taken.
                if (acquired) GuardLock.guardFlag.set(true)
                if (!acquired) return@runCatching

                try {
                    val bmp = BitmapFactory.decodeFile(tmpSrc.absolutePath, opts) ?: return@runCatching
                    // PNG ignores the quality value. For lossy formats, sources larger than 4 MB
                    // get 80 and smaller ones get 88.
                    val cap = if (ifmt == Bitmap.CompressFormat.PNG) 100
                    else if (origLen > 4_000_000L) 80
                    else 88

                    val tmpDst = File.createTempFile("recomp_", ".tmp", tmpSrc.parentFile)
                    try {
                        tmpDst.outputStream().use { os -> bmp.compress(ifmt, cap, os); os.flush() }
                        tmpSrc.delete()
                        // renameTo can fail, so the bytes are copied instead and the source file
                        // keeps its path.
                        if (!tmpDst.renameTo(tmpSrc)) {
                            tmpDst.inputStream().use { input -> tmpSrc.outputStream().use { os -> input.copyTo(os) } }
                            tmpDst.delete()
                        }
                    } finally {
                        bmp.recycle()
                        if (tmpDst.exists()) tmpDst.delete()
                    }
                } finally {
                    GuardLock.releaseGuard()
                }
            }
        }

        // 3) 下载后检查磁盘剩余空间
        val usable = try {
            // If the free space cannot be read, it is treated as unlimited, so the file is saved
            // anyway.
            diskCache.directoryOf().usableSpace
        } catch (_: Throwable) {
            Long.MAX_VALUE
        }
        if (usable < Constant.MIN_FREE_BYTES) {
            // 剩余空间不足 50 MiB -> 不保存；直接删除临时文件
            tmpSrc.delete()
        } else if (tmpSrc.exists()) {
            // 3-1) 原子落位 + 清理旧命名
            val keys = diskCache.keysFor(cacheKey)
            val digest  = keys[0]
            val aliasKey = keys[1]
            val baseName = "${digest}_${aliasKey}.cache"
            val finalFile = File(diskCache.directoryOf(), baseName)
            val tmpCleanup = File(diskCache.directoryOf(), "$baseName.tmp")
            try {
                // The file is first written under a .tmp name inside the cache directory and then
                // moved, so the final name appears only after the move. An IOException skips
                // purgeStale.
                ImageDiskCache.renameOrCopy(tmpSrc, tmpCleanup)
                ImageDiskCache.moveFile(tmpCleanup, finalFile)
                diskCache.purgeStale(digest, aliasKey)
            } catch (_: IOException) {
                // 回退：若落位失败则清理 .tmp，但不影响返回
                if (tmpCleanup.exists()) tmpCleanup.delete()
            } finally {
                // 清理残留临时文件
                if (tmpSrc.exists() && tmpSrc.absolutePath != finalFile.absolutePath) {
                    // This removes tmpSrc whenever it survived the move, unless it is the final
                    // file itself.
                    tmpSrc.delete()
                }
            }

            // 3-2) 清理记账节流（每 5 分钟最多一次）
            val now = System.currentTimeMillis()
            // The time is stored before the trim is queued, so later downloads within the five
            // minutes do not queue another trim.
            if (now - diskCache.lastTrimTime() >= 5 * 60 * 1000L) {
                diskCache.setLastTrimTime(now)
                diskCache.executor.execute { diskCache.trim() }
            }
        }

        // 3-3) 返回输入流（尽量从缓存目录打开；失败则回退到临时文件）
        return diskCache.openByKey(cacheKey) ?: run {
            val fis = FileInputStream(tmpSrc)
            if (!tmpSrc.delete()) tmpSrc.deleteOnExit()
            fis
        }
    }

    /** 根据降级状态调整下载并发 */
    fun updateConcurrency(downgraded: Boolean) {
        // When downgraded, the limits are halved with lower bounds. For example, 3 total and 1 per
        // host become max(2,1)=2 and max(1,0)=1. Errors leave the dispatcher unchanged.
        try {
            val res = appContext.resources
            val maxTotal = try { res.getInteger(R.integer.image_max_requests) } catch (_: Exception) { 3 }
                .let { if (reducedMode.get()) minOf(it, 4) else it }
            val maxPerHost = try { res.getInteger(R.integer.image_max_requests_per_host) } catch (_: Exception) { 1 }
                .let { if (reducedMode.get()) minOf(it, 2) else it }

            httpClient.dispatcher.apply {
                if (downgraded) {
                    maxRequests = (maxOf(2, maxTotal / 2))
                    maxRequestsPerHost = (maxOf(1, maxPerHost / 2))
                } else {
                    maxRequests = maxTotal
                    maxRequestsPerHost = maxPerHost
                }
            }
        } catch (_: Exception) { /* no-op */ }
    }
}
