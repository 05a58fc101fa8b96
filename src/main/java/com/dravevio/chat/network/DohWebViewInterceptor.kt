package com.dravevio.chat.network

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.dravevio.chat.configs.Constant
import app.network.cache.HttpClientProvider
import app.proxy.LocalProxy
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Intercepts WebView GET requests for the app's own hosts and fulfils them
 * through an OkHttp client that resolves names with [DohResolver].
 */
class DohWebViewInterceptor private constructor(context: Context) {

    companion object {
        private const val TAG = "DohWebViewInterceptor"

        @JvmField @Volatile var instance: DohWebViewInterceptor? = null

        fun getInstance(context: Context): DohWebViewInterceptor {
            return instance ?: synchronized(this) {
                // Double-checked locking: the volatile read skips the lock once set, and the
                // second check inside the lock stops two threads from each building an instance.
                // Only the application context is kept, so no Activity is held for the process
                // lifetime.
                instance ?: DohWebViewInterceptor(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /** OkHttp client that resolves names through [DohResolver]. */
        private fun createHttpClient(): OkHttpClient {
            // Shares HttpClientProvider's connection pool, so sockets can be reused with other
            // clients on that pool. DNS goes through DohResolver instead of the system resolver.
            return OkHttpClient.Builder()
                .dns(DohResolver)
                .connectionPool(HttpClientProvider.connectionPool)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        // Headers we forward from OkHttp response back to WebResourceResponse
        private val FORWARD_HEADERS = listOf(
            "Content-Type",
            "Cache-Control",
            "Content-Encoding",
            "Content-Length",
            "ETag",
            "Last-Modified",
            "Content-Security-Policy",
            "X-Frame-Options",
            "Vary",
            "Set-Cookie"
        )
    }

    private val appContext = context.applicationContext
    /**
     * Lazy, so the client is built on the first intercepted request or fetch, not when the
     * singleton is created.
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    /** While false, [intercept] lets every request through unchanged. */
    @Volatile var isActive: Boolean = false

    /**
     * Starts a [LocalProxy] on 127.0.0.1 that resolves the app's hosts with [DohResolver], and
     * points the WebView at it where the WebView can take a proxy override. Returns the running
     * proxy for its owner to stop, or null when it cannot listen.
     */
    fun startServer(): LocalProxy? {
        val proxy = LocalProxy(DohResolver)
        if (!proxy.start()) return null
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                val config = ProxyConfig.Builder().addProxyRule("127.0.0.1:${proxy.localPort}").build()
                ProxyController.getInstance().setProxyOverride(config, Executor { it.run() }, Runnable { })
            }
        } catch (_: Exception) { /* the WebView keeps its own network path */
        }
        return proxy
    }

    // ── Intercept ────────────────────────────────────────────────────────────

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // Returning null tells the WebView to load the request itself, so an inactive interceptor
        // changes nothing.
        if (!isActive) return null

        val url = request.url?.toString() ?: return null
        // A missing method is treated as GET. Other methods are skipped because no request body is
        // available here to forward.
        val method = request.method?.uppercase() ?: "GET"

        // Only intercept GET requests
        if (method != "GET") return null

        // Only handle our own domains
        val host = request.url?.host?.lowercase() ?: return null
        // Hosts are compared lowercased; isOurHost expects a lowercase argument.
        if (!isOurHost(host)) return null

        return try {
            val okRequest = buildOkHttpRequest(url, request.requestHeaders)
            // Synchronous call on the WebView's request thread. Any exception below, including a
            // timeout, falls back to the normal stack.
            val response = httpClient.newCall(okRequest).execute()
            // Copy Set-Cookie headers into the WebView's CookieManager
            syncResponseCookies(url, response)
            // A response the WebView cannot take is closed, so its connection goes back to the pool
            val resource = try { responseToWebResource(response) } catch (e: Exception) { response.close(); throw e }
            if (resource == null) response.close()
            // CORS headers are added only after the response object exists, because they are
            // merged into its header map.
            resource?.also { applyCorsHeaders(it, request.requestHeaders) }
        } catch (_: Exception) {
            null // fall back to normal WebView network stack
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private fun buildOkHttpRequest(
        url: String,
        requestHeaders: Map<String, String>?
    ): Request {
        val builder = Request.Builder().url(url)
        requestHeaders?.forEach { (key, value) ->
            // Skip Host header — OkHttp sets it from the URL
            if (!key.equals("Host", ignoreCase = true)) {
                // header() replaces any earlier value, so a repeated key keeps the last one seen.
                builder.header(key, value)
            }
        }
        // Attach cookies from CookieManager
        try {
            // WebView cookies are attached by hand because this OkHttp client has no cookie jar of
            // its own.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrEmpty()) builder.header("Cookie", cookie)
        } catch (_: Exception) {}
        return builder.build()
    }

    private fun isOurHost(host: String): Boolean {
        // Suffix match covers every subdomain. The leading dot stops a host like
        // "evilsite-host.example" from matching.
        if (host.endsWith(".site-host.example") || host == "site-host.example") return true
        val backupHosts = Constant.CHAT_BACKUP_RES_HOSTS + Constant.CHAT_BACKUP_URLS
        return backupHosts.any {
            // Entries may be full URLs or bare hosts. A URL with no parsable host falls back to
            // the whole lowercased string, which then never equals a host.
            val extracted = if (it.startsWith("http")) {
                android.net.Uri.parse(it).host?.lowercase() ?: it.lowercase()
            } else {
                it.lowercase()
            }
            extracted == host
        }
    }

    private fun responseToWebResource(response: Response): WebResourceResponse? {
        val body = response.body ?: return null
        // WebResourceResponse refuses 3xx statuses (a 304 to a forwarded conditional request):
        // null lets the WebView load the request itself
        if (response.code in 300..399) return null
        val mediaType = body.contentType()
        // With no Content-Type, the body is labelled text/html.
        val mimeType = if (mediaType != null) "${mediaType.type}/${mediaType.subtype}" else "text/html"
        val encoding  = mediaType?.charset()?.name() ?: "UTF-8"
        val stream    = body.byteStream()

        val headers = mutableMapOf<String, String>()
        for (h in FORWARD_HEADERS) {
            response.header(h)?.let { headers[h] = it }
        }

        // Error statuses go through as they are, so the page sees a 404 or 500
        val statusCode = response.code
        // An empty reason phrase is replaced, because WebResourceResponse refuses an empty one.
        val reasonPhrase = if (statusCode == Constant.HTTP_STATUS_OK) "OK" else response.message.ifEmpty { "OK" }

        return WebResourceResponse(
            mimeType,
            encoding,
            statusCode,
            reasonPhrase,
            headers,
            stream
        )
    }

    /** Allow the WebView's fetch from one of our own origins to read cross-origin responses. */
    private fun applyCorsHeaders(resource: WebResourceResponse, requestHeaders: Map<String, String>?) {
        // Header names are matched case-insensitively because WebView may supply "origin" in any
        // case.
        val origin = requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Origin", ignoreCase = true) }?.value ?: return
        val originHost = try {
            android.net.Uri.parse(origin).host?.lowercase()
        } catch (_: Exception) {
            null
        } ?: return
        // Only origins whose host passes isOurHost get credentialed access. Any other origin
        // leaves the headers unchanged.
        if (!isOurHost(originHost)) return
        val headers = resource.responseHeaders?.toMutableMap() ?: mutableMapOf()
        // The exact origin is echoed back, not "*", because browsers reject a wildcard when
        // credentials are allowed.
        headers["Access-Control-Allow-Origin"] = origin
        headers["Access-Control-Allow-Credentials"] = "true"
        val vary = headers["Vary"]
        // Adds Origin to Vary so caches keep responses for different origins apart. For example,
        // "Accept-Encoding" becomes "Accept-Encoding, Origin".
        headers["Vary"] = if (vary.isNullOrEmpty()) "Origin" else "$vary, Origin"
        resource.responseHeaders = headers
    }

    /** Write Set-Cookie headers from an intercepted response into WebView's CookieManager. */
    private fun syncResponseCookies(url: String, response: Response) {
        try {
            val cm = CookieManager.getInstance()
            // Every Set-Cookie header is applied, not only the first one that response.header()
            // would return.
            response.headers("Set-Cookie").forEach { cm.setCookie(url, it) }
        } catch (_: Exception) {}
    }

    // ── Diagnostics ──────────────────────────────────────────────────────────

    /**
     * Resolves the first backup host with the system DNS.
     * Returns true when the lookup comes back empty, false when it resolves,
     * on any unexpected error, or when called on the main thread.
     * When the host is unknown, returns whether [DohResolver] can resolve it.
     */
    fun detectDnsBlocking(): Boolean {
        // InetAddress lookups block, and on the main thread they throw
        // NetworkOnMainThreadException, so the check reports false there.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            return false
        }
        val rawHost = Constant.CHAT_BACKUP_URLS.firstOrNull() ?: "www.site-host.example"
        val host = if (rawHost.startsWith("http")) {
            android.net.Uri.parse(rawHost).host ?: rawHost
        } else {
            rawHost
        }
        return try {
            val addrs = InetAddress.getAllByName(host)
            addrs.isNullOrEmpty()
        } catch (_: UnknownHostException) {
            // If DoH resolves what the system DNS cannot, treat it as blocked
            DohResolver.canResolve(host)
        } catch (_: Exception) {
            false
        }
    }

    /** Outcome of the last [fetchPageHtml] call. */
    @Volatile
    var lastError: String = ""

    /**
     * Fetch a URL through the DoH-capable OkHttp client and return its body as a String.
     *
     * Returns null on any error or an empty body. Blocks; call from a background thread.
     */
    fun fetchPageHtml(url: String): String? {
        // lastError is overwritten at each step, so after an exception it shows how far the fetch
        // got.
        lastError = ""
        return try {
            lastError = "step1: building request"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "ar,en;q=0.5")
                .apply {
                    // Attach existing cookies from CookieManager
                    try {
                        val cookie = CookieManager.getInstance().getCookie(url)
                        if (!cookie.isNullOrEmpty()) header("Cookie", cookie)
                    } catch (_: Exception) {}
                }
                .build()
            lastError = "step2: executing request to $url"
            val response = httpClient.newCall(request).execute()
            lastError = "step3: got HTTP ${response.code}"
            // Sync cookies from the response into the WebView's CookieManager
            try {
                val cm = CookieManager.getInstance()
                response.headers("Set-Cookie").forEach { cm.setCookie(url, it) }
            } catch (_: Exception) {}
            // string() reads and closes the body, which releases the connection without a use
            // block.
            val body = response.body?.string()
            if (body.isNullOrEmpty()) {
                lastError = "EMPTY BODY: HTTP ${response.code}"
                null
            } else {
                lastError = "OK: HTTP ${response.code}, ${body.length} chars"
                body
            }
        } catch (e: Exception) {
            lastError = "EXCEPTION: ${e.javaClass.simpleName}: ${e.message}"
            null
        }
    }
}
