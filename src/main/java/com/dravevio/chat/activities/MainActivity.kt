/*
 * Hosts the chat site in a WebView and connects it to Android. It picks a reachable site root and
 * loads it without cache, then keeps activeRootUrl as the root that login URLs, cookie checks and
 * known-host tests are built from. onCreate builds the views, helpers, activity-result launchers
 * and WebView settings in that order. It then either restores saved WebView state or starts the
 * DNS proxy and loads the first URL. Google sign-in returns through handleRedirectUri, which uses
 * oauthExchangeInFlight and activeOAuthCode to exchange each code once, and a session-cookie poll
 * on mainHandler finishes the login bounce. Chooser captures, downloads and web permission
 * requests wait in fields until their system result arrives, and onDestroy releases them with the
 * WebView, the proxy and the cache threads.
 */
package com.dravevio.chat.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.coroutineScope
import androidx.webkit.ProxyController
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.oauth.OAuthClient
import bridge.LoginDataCodec
import com.dravevio.chat.AndroidInterface
import com.dravevio.chat.R
import com.dravevio.chat.configs.Constant
import com.dravevio.chat.network.DohWebViewInterceptor
import com.dravevio.chat.web.ThrottledWebView
import fallback.FallbackManager
import java.io.File
import java.net.URLConnection
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ixmebex.AuthCallbackHandler
import app.ixmebex.ChatWebViewClient
import app.ixmebex.LoadRootUrlTask
import app.ixmebex.MainWebChromeClient
import app.ixmebex.MemoryTrimCallbacks
import app.ixmebex.PendingDownload
import app.ixmebex.PowerSaverReceiver
import app.ixmebex.StartupTask
import com.dravevio.chat.identity.IntegrityManager
import com.dravevio.chat.network.RemoteConfigManager
import org.json.JSONObject
import app.proxy.LocalProxy
import app.network.cache.HttpClientProvider
import app.network.cache.WebImageLoader
import webcompat.WebSettingsHelper

/**
 * The public vars and lateinit views form shared state for the helper objects that receive this
 * activity (clients, tasks, callbacks, receivers), so changing their type or visibility changes
 * what those helpers can reach.
 */
class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var webContainer: FrameLayout
    lateinit var splashLayout: View
    private lateinit var rootLayout: View
    lateinit var loadingSpinner: ProgressBar
    lateinit var popupContainer: FrameLayout
    // Shared fallback host state
    lateinit var fallbackManager: FallbackManager

    companion object {
        private const val TAG = "MainActivity"
        const val BACK_PRESSED_TIME_INT = 2000
        // Media capture
        const val MEDIA_PERMISSION_REQUEST_CODE = 1100
        // Download permissions (storage / notifications)
        private const val DOWNLOAD_PERMISSION_REQUEST_CODE = 1101
        private const val STATE_PENDING_CAPTURE_FILES = "state_pending_capture_files"
        private const val STATE_PENDING_CAPTURE_URIS = "state_pending_capture_uris"
        private const val STATE_PENDING_CAPTURE_SESSION_ID = "state_pending_capture_session_id"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms; sweepStaleTempCaptureFiles deletes MEDIA_ files
         * whose last change is at least this old.
         */
        private const val STALE_CAPTURE_FILE_TTL_MS = 24L * 60L * 60L * 1000L
        // One id per process; saved capture files from another process are discarded
        private val PROCESS_SESSION_ID = UUID.randomUUID().toString()
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs
     * launched code at once when already on the main thread, so the UI writes in loadInitialUrl
     * and attemptFallback need no extra dispatch. The scope is cancelled at the end of onDestroy.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val mainHandler = Handler(Looper.getMainLooper())
    // Active chat root used by the bridge (normalized).
    var activeRootUrl: String = Constant.CHAT_URL
    /**
     * Restored from the saved container-visibility flag; onCreate uses it to choose between a cold
     * start (splash, DNS proxy, first load) and handling only an OAuth redirect.
     */
    var isWebViewReady = false
    /**
     * Guard for flushCookiesDebounced; cleared by the flush runnable just before it flushes, and
     * by onDestroy.
     */
    var cookieFlushScheduled = false
    /**
     * Together with activeOAuthCode, lets handleRedirectUri drop a redirect whose code it has
     * already taken; startGoogleOAuthOnce clears both.
     */
    var oauthExchangeInFlight = false
    var activeOAuthCode: String? = null
    var lastBackPressedTime: Long = 0L
    var langRecreatePending = false
    // Set by loadRootFresh: the history is cleared once its page has finished
    var clearHistoryOnFinish = false
    /**
     * Padding each view had in the layout, stored once in initViews as left, top, right, bottom,
     * so the insets listener adds insets to this base instead of to padding it already changed.
     */
    private val splashInitialPadding = IntArray(4)
    private val webContainerInitialPadding = IntArray(4)
    private var fallbackJob: Job? = null
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    var savedOrientation: Int = 0
    var savedSystemUiVisibility: Int = 0
    /**
     * Held from the moment the chooser opens until its result; each path that ends a chooser
     * passes it a value and then sets it to null.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Reused by cameraPermissionLauncher to open the chooser once the camera is allowed.
     */
    var lastChooserIntent: Intent? = null
    /**
     * Only one download can wait for permissions; a second request before the result replaces the
     * first.
     */
    private var pendingDownload: PendingDownload? = null
    /**
     * Files and content URIs made for a camera capture inside the chooser; kept until the chooser
     * result and saved across recreation together with PROCESS_SESSION_ID.
     */
    val pendingCaptureFiles = mutableListOf<File>()
    val pendingCaptureUris = mutableListOf<Uri>()
    var popupWebView: android.webkit.WebView? = null
    /**
     * Held until onRequestPermissionsResult grants or denies it; onDestroy denies any request
     * still held.
     */
    var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * The host set and the activeRootUrl it was built from; fallbackHosts rebuilds the set when
     * the root differs. Volatile so each write is seen by readers on other threads.
     */
    @Volatile private var cachedRootForHosts: String? = null
    @Volatile private var cachedKnownHosts: Set<String>? = null

    lateinit var imageCache: WebImageLoader
    private lateinit var androidInterface: AndroidInterface
    lateinit var dohInterceptor: DohWebViewInterceptor
    private var appMemoryCallbacks: ComponentCallbacks2? = null
    var localProxy: LocalProxy? = null
    private val cookieFlushHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main handler after the debounce delay, then moves the flush onto IO. The flag
     * is cleared before flushing, so a request that arrives during the flush schedules a new one.
     */
    private val cookieFlushRunnable: Runnable = Runnable {
        activityScope.launch(Dispatchers.IO) {
            cookieFlushScheduled = false
            forceFlushCookies()
        }
    }
    private val powerReceiver = PowerSaverReceiver(this@MainActivity)
    lateinit var authManager: OAuthClient
    /**
     * In AES mode lastLoginAESUrl is rebuilt from activeRootUrl every time the root changes.
     */
    var lastLoginAESUrl: String? = null
    var lastLoginClassicUrl: String? = null
    /**
     * loginBouncePending gates the session poll and reloadOnceAfterLoginBounce; both clear it when
     * they reload.
     */
    var loginBouncePending: Boolean = false
    var loginFallbackTried: Boolean = false
    /**
     * The poll now scheduled; startSessionPoll compares its own runnable to it by identity.
     */
    private var sessionPollRunnable: Runnable? = null
    /**
     * Last URL given one direct retry by advanceFallbackAndReload; only that method writes it.
     */
    private var dohRetriedUrl: String? = null

    /**
     * Before API 35 the bar colors come from resources. From API 35 edge-to-edge is enforced and
     * window bar colors have no effect, so only the icon appearance is set. Failures in either
     * step are swallowed so styling cannot stop onCreate.
     */
    private fun applySystemBarStyling() {
        // 1. Native color assignment
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val statusColor = ContextCompat.getColor(this, R.color.status_bar_color)
                val navColor = ContextCompat.getColor(this, R.color.navigation_bar_color)
                window.statusBarColor = statusColor
                window.navigationBarColor = navColor
            } catch (e: Exception) {}
        }

        // 2. Icon color strategy (light icons on both bars)
        try {
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = false
            windowInsetsController.isAppearanceLightNavigationBars = false
        } catch (e: Exception) {}
    }

    // A connect or host-lookup failure: the page is tried once more through DoH, then the next site
    fun advanceFallbackAndReload(url: String) {
        // Example: a first failure of page A reloads A and records it, and a second failure of A
        // runs StartupTask. A failure of page B in between replaces the record, so A gets one more
        // retry.
        if (dohRetriedUrl != url) {
            dohRetriedUrl = url
            webView.loadUrl(url)
        } else {
            StartupTask(this, 0).run()
        }
    }

    /**
     * With no backups it returns without showing the spinner. An earlier search that is still
     * running is cancelled first, so two results cannot both reload the page.
     */
    fun attemptFallback() {
        if (Constant.CHAT_BACKUP_URLS.isEmpty()) return
        loadingSpinner.visibility = View.VISIBLE
        fallbackJob?.cancel()
        fallbackJob = activityScope.launch {
            // findAvailableHost suspends; the scope runs on the main dispatcher, so the
            // runOnUiThread block below runs inline.
            val found = fallbackManager.findAvailableHost()
            runOnUiThread {
                if (found != null) {
                    activeRootUrl = normalizeRoot(found)
                    if (Constant.BRIDGE_AES_ENABLED) lastLoginAESUrl =
                        activeRootUrl + "index.php?app=core&module=global&section=login"
                    OAuthClient.normalizeUrl(activeRootUrl)
                    loadRootFresh()
                } else {
                    // When no backup host answers, the whole process ends with status 0 and no
                    // error page is shown.
                    exitProcess(0)
                }
            }
        }
    }

    /**
     * Both modes put the file under /login on the login origin. AES gives
     * origin/login/google_login2.php?glogin_data=<encoded profile>, and classic gives
     * origin/login/google_login.php?is_app=1&clientData=<base64Json>. Uri.Builder percent-encodes
     * the values. Unlike the two single-mode builders below, this one adds no _ts.
     */
    @SuppressLint("UseKtx")
    fun buildAuthProfileUrl(profile: JSONObject, base64Json: String): String {
        // Build base origin as before
        val base = loginBaseOrigin()
        val builder = base.toUri().buildUpon().appendPath("login")

        // AES mode
        if (Constant.BRIDGE_AES_ENABLED) {
            // Only AES mode encodes the JSON profile; base64Json is not used on this path.
            val logedData = LoginDataCodec.encode(profile)
            return builder.appendPath("google_login2.php")
                .appendQueryParameter("glogin_data", logedData)
                .build()
                .toString()
        }

        // Classic mode: clientData + is_app=1
        return builder
            .appendPath("google_login.php")
            .appendQueryParameter("is_app", "1")
            .appendQueryParameter("clientData", base64Json)
            .build()
            .toString()
    }

    /**
     * Always builds the AES form. _ts holds the current time in ms, so each URL differs and no
     * cached response can be reused.
     */
    fun buildAuthProfileUrlAES(profile: JSONObject): String {
        val base = loginBaseOrigin().toUri()
        val logedData = LoginDataCodec.encode(profile)
        return base.buildUpon()
            .appendPath("login")
            .appendPath("google_login2.php")
            .appendQueryParameter("glogin_data", logedData)
            .appendQueryParameter("_ts", System.currentTimeMillis().toString())
            .build()
            .toString()
    }

    /**
     * Always builds the classic form, with the same _ts stamp as buildAuthProfileUrlAES.
     */
    fun buildAuthProfileUrlClassic(base64Json: String): String {
        val rootPrime = loginBaseOrigin()
        return rootPrime.toUri().buildUpon()
            .appendPath("login")
            .appendPath("google_login.php")
            .appendQueryParameter("is_app", "1")
            .appendQueryParameter("clientData", base64Json)
            .appendQueryParameter("_ts", System.currentTimeMillis().toString())
            .build()
            .toString()
    }

    /**
     * With deleteFiles false, only zero-length capture files are removed, meaning a capture that
     * wrote nothing. Content URIs are deleted only when deleteFiles is true. Both lists are
     * cleared either way, so nothing stays tracked afterward.
     */
    fun clearPendingCaptureFiles(deleteFiles: Boolean) {
        pendingCaptureFiles.forEach { file ->
            if (file.exists() && (deleteFiles || file.length() == 0L)) {
                file.delete()
            }
        }
        if (deleteFiles) {
            pendingCaptureUris.forEach { uri ->
                runCatching { contentResolver.delete(uri, null, null) }
            }
        }
        pendingCaptureFiles.clear()
        pendingCaptureUris.clear()
    }

    /**
     * Multi-select result: items without a URI are skipped. It returns null when none had one, so
     * the chooser result falls back to resolveCapturedUris.
     */
    private fun collectClipDataUris(clipData: android.content.ClipData): Array<Uri>? {
        val collected = ArrayList<Uri>()
        val count = clipData.itemCount
        for (i in 0 until count) {
            clipData.getItemAt(i)?.uri?.let { collected.add(it) }
        }
        return if (collected.isNotEmpty()) collected.toTypedArray() else null
    }

    /**
     * Only a URI known to be empty returns false. A null descriptor, an exception or an unknown
     * length (-1) all count as having bytes.
     */
    private fun contentUriHasBytes(uri: Uri): Boolean {
        return runCatching {
            val afd = contentResolver.openAssetFileDescriptor(uri, "r") ?: return@runCatching true
            afd.use { it.length != 0L }
        }.getOrDefault(true)
    }

    /**
     * When storage or notification permission is missing, the request is stored in pendingDownload
     * and the permission result calls back in here. Otherwise DownloadManager fetches the URL with
     * the WebView's user agent and cookies, so the server sees the same session as the page.
     */
    private fun enqueueSystemDownload(url: String, filename: String, toPictures: Boolean = false) {
        val required = missingDownloadPermissions()
        if (required.isNotEmpty()) {
            pendingDownload = PendingDownload(url, filename, toPictures)
            ActivityCompat.requestPermissions(this, required, DOWNLOAD_PERMISSION_REQUEST_CODE)
            return
        }

        try {
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(url.toUri())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setTitle(filename)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            // The MIME type comes from the file extension only; an unknown extension sets none.
            URLConnection.guessContentTypeFromName(filename)?.let { request.setMimeType(it) }

            // Images go to the public Pictures folder, everything else to Downloads, under the
            // guessed name.
            if (toPictures) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, filename)
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }

            val ua = webView.settings.userAgentString ?: "DravevioChat-WebView-Cache"
            request.addRequestHeader("User-Agent", ua)

            CookieManager.getInstance().getCookie(url)?.let { cookie ->
                request.addRequestHeader("Cookie", cookie)
            }

            // enqueue returns the new id; a non-positive id is reported as a save failure.
            val downloadId = downloadManager.enqueue(request)
            if (downloadId > 0L) {
                runOnUiThread { Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show() }
            } else {
                runOnUiThread {
                    Toast.makeText(this, R.string.download_save_failed, Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            runOnUiThread {
                Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    @SuppressLint("UseKtx")
    private fun fallbackHosts(): Set<String> {
        val root = activeRootUrl
        val cached = cachedKnownHosts
        if (cached != null && cachedRootForHosts == root) return cached

        val rebuilt = linkedSetOf<String>()
        Constant.CHAT_BACKUP_URLS.forEach { raw ->
            if (raw.isNotBlank()) {
                rebuilt.add(raw.lowercase(Locale.ROOT))
            }
        }
        runCatching { root.toUri().host }
            .getOrNull()
            ?.let { host -> rebuilt.add(host.lowercase(Locale.ROOT)) }

        cachedKnownHosts = rebuilt
        cachedRootForHosts = root
        return rebuilt
    }

    /**
     * Coalesces flushes. The first call posts one flush 3000 ms later, and calls made before it
     * runs are ignored, so ten cookie changes within 3 s give a single flush.
     */
    fun flushCookiesDebounced() {
        if (cookieFlushScheduled) return
        cookieFlushScheduled = true
        cookieFlushHandler.postDelayed(cookieFlushRunnable, 3000)
    }

    /**
     * Writes WebView cookies to storage on the calling thread, with errors swallowed. Used by the
     * debounced runnable and by onDestroy.
     */
    fun forceFlushCookies() {
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Chooser URIs belong to this app, while the WebView provider runs as another package, so read
     * access is granted to it. When the provider package can't be read, every candidate is tried
     * and each failure ignored.
     */
    private fun grantUriToWebView(uri: Uri) {
        try {
            val wvPkg = WebViewCompat.getCurrentWebViewPackage(this)?.packageName
            if (!wvPkg.isNullOrEmpty()) {
                grantUriPermission(wvPkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                for (pkg in Constant.WEBVIEW_PROVIDER_CANDIDATES) {
                    try {
                        grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) { /* ignore */ }
    }

    /**
     * URLs under /border/, /customrank/ or /gifts/ are never downloaded; the context menu applies
     * the same three checks.
     */
    private fun handleDownloadRequest(url: String) {
        if (url.contains("/border/") || url.contains("/customrank/") || url.contains("/gifts/"))
            return

        // The name is guessed from the URL alone, with no Content-Disposition or MIME to help.
        val filename = URLUtil.guessFileName(url, null, null)
        val mime = URLConnection.guessContentTypeFromName(filename) ?: ""
        // A file counts as an image by MIME or by extension, ignoring case. For example, photo.PNG
        // gives true and goes to Pictures, while notes.pdf gives false and goes to Downloads.
        val isImage =
            mime.startsWith("image/") || filename.endsWith(".jpg", true) || filename.endsWith(
                ".jpeg",
                true
            ) ||
                filename.endsWith(".png", true) || filename.endsWith(".webp", true) || filename.endsWith(
                ".gif",
                true
            )

        enqueueSystemDownload(url, filename, isImage)
    }

    /**
     * Finishes Google sign-in from the redirect: it checks state, drops a code already taken, and
     * starts the code exchange. Null input returns before the spinner is shown.
     */
    private fun handleRedirectUri(uri: Uri?) {
        if (uri == null) return
        try {
            // Basic feedback
            runOnUiThread {
                loadingSpinner.visibility = View.VISIBLE
            }
            // Extract code and state
            val code = uri.getQueryParameter("code")
            val returnedState = uri.getQueryParameter("state")
            // CSRF/state check (only when we had a pending state)
            val savedState = authManager.state
            // State is checked only when the client holds one. A mismatch rejects the redirect,
            // resets the exchange guards and clears the pending auth, so the next attempt starts
            // clean.
            if (savedState != null && savedState != returnedState) {
                oauthExchangeInFlight = false
                activeOAuthCode = null
                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.error_auth_account), Toast.LENGTH_LONG)
                        .show()
                }
                authManager.clearPendingAuth()
                return
            }
            if (!code.isNullOrEmpty()) {
                // A code equal to activeOAuthCode is dropped whether its exchange is still running
                // or already done, so a redirect delivered twice is exchanged once.
                if (oauthExchangeInFlight && activeOAuthCode == code) {
                    runOnUiThread {
                        loadingSpinner.visibility = View.GONE
                    }
                    return
                }
                if (!oauthExchangeInFlight && activeOAuthCode == code) {
                    runOnUiThread {
                        loadingSpinner.visibility = View.GONE
                    }
                    return
                }
                // The guards are set before exchangeCode, so a redirect that arrives during the
                // exchange hits the checks above.
                oauthExchangeInFlight = true
                activeOAuthCode = code
                authManager.exchangeCode(code, AuthCallbackHandler(this))
            } else {
                // With no code in the redirect, the guards are reset, the error toast is shown and
                // a cookie flush is scheduled.
                oauthExchangeInFlight = false
                activeOAuthCode = null
                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    flushCookiesDebounced()
                    Toast.makeText(this, getString(R.string.error_google_code_auth), Toast.LENGTH_LONG)
                        .show()
                }
            }
        } catch (e: Exception) {
            // Reset exchange state
            oauthExchangeInFlight = false
            // Any exception leaves the guards reset, so a later redirect with the same code is
            // exchanged again.
            activeOAuthCode = null
            runOnUiThread {
                loadingSpinner.visibility = View.GONE
            }
            flushCookiesDebounced()
        }
    }

    /**
     * True when any name from the session_cookie_keys array appears as name= in the cookie string
     * for the login origin; the test is a substring search on the whole string. Any failure counts
     * as no session.
     */
    fun hasSessionCookie(): Boolean {
        return try {
            val base = loginBaseOrigin().trimEnd('/')
            val cm = android.webkit.CookieManager.getInstance()
            val cookies = cm.getCookie("$base/") ?: ""

            val keys = resources.getStringArray(R.array.session_cookie_keys)
            keys.any { key -> cookies.contains("$key=") }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Order matters: the JS bridge is added before any page loads so the first page can reach it.
     * imageCache and dohInterceptor must exist before updatePowerSaver and setupDnsProxy run later
     * in onCreate. The memory callbacks are registered on the application context and removed in
     * onDestroy.
     */
    private fun initHelper() {
        androidInterface = AndroidInterface(this)
        authManager = OAuthClient(this)
        OAuthClient.normalizeUrl(activeRootUrl)

        webView.addJavascriptInterface(androidInterface, "AndroidChatJS")
        registerForContextMenu(webView)
        imageCache = WebImageLoader(this)
        // Init DoH interceptor
        dohInterceptor = DohWebViewInterceptor.getInstance(this)
        IntegrityManager.prepare(this)

        appMemoryCallbacks = MemoryTrimCallbacks(this)
        try {
            applicationContext.registerComponentCallbacks(appMemoryCallbacks!!)
        } catch (_: Exception) { /* ignore */
        }
    }

    /**
     * Both launchers must be registered during onCreate, because the Activity Result API rejects
     * registration once the activity has started.
     */
    private fun initLaunchers() {
        fileChooserLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val callback = filePathCallback
                // No WebView callback is waiting, so nothing can take the files and they are
                // deleted.
                if (callback == null) {
                    clearPendingCaptureFiles(deleteFiles = true)
                    return@registerForActivityResult
                }

                val data = result.data
                var uris: Array<Uri>? = null

                // Only a successful result is read; clipData takes priority over data when both
                // are set.
                if (result.resultCode == RESULT_OK) {
                    uris = when {
                        data?.clipData != null -> collectClipDataUris(data.clipData!!)
                        data?.data != null -> arrayOf(data.data!!)
                        else -> null
                    }
                }

                // Si viene nulo, intenta resolver archivos de captura
                if (uris == null) uris = resolveCapturedUris()

                // Concede lectura al WebView para lo entregado
                uris?.forEach(::grantUriToWebView)

                // The WebView callback must get a value, null included, or it will not open
                // another chooser. It is then dropped so no later result can reach it, and
                // captured files are deleted only when nothing was delivered.
                callback.onReceiveValue(uris)
                filePathCallback = null

                // Limpieza: si hubo éxito, no borres; si no hay resultado, borra huérfanos
                clearPendingCaptureFiles(deleteFiles = (uris == null))
            }

        // Camera permission gate for the chooser. Granted reopens the stored chooser intent; a
        // denial cancels the WebView callback with null and removes only empty capture files.
        cameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                val chooserIntent = lastChooserIntent
                if (granted && chooserIntent != null) {
                    fileChooserLauncher.launch(chooserIntent)
                    return@registerForActivityResult
                }
                Toast.makeText(
                    this,
                    getString(R.string.camera_permission_denied),
                    Toast.LENGTH_SHORT
                ).show()
                // Cancel pending chooser callback
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                clearPendingCaptureFiles(deleteFiles = false)
            }
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.rootLayout)
        splashLayout = findViewById(R.id.splashLayout)

        webView = findViewById(R.id.webView)
        webContainer = findViewById(R.id.webLayout)

        loadingSpinner = findViewById(R.id.loadingSpinner)
        popupContainer = findViewById(R.id.popupContainer)
        splashInitialPadding[0] = splashLayout.paddingLeft
        splashInitialPadding[1] = splashLayout.paddingTop
        splashInitialPadding[2] = splashLayout.paddingRight
        splashInitialPadding[3] = splashLayout.paddingBottom
        webContainerInitialPadding[0] = webContainer.paddingLeft
        webContainerInitialPadding[1] = webContainer.paddingTop
        webContainerInitialPadding[2] = webContainer.paddingRight
        webContainerInitialPadding[3] = webContainer.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The larger of the nav-bar and keyboard insets is used, not their sum; for example, a
            // nav bar of 48 px with a keyboard of 900 px gives 900.
            val bottom = max(systemInsets.bottom, imeInsets.bottom)

            splashLayout.setPadding(
                splashInitialPadding[0] + systemInsets.left,
                splashInitialPadding[1] + systemInsets.top,
                splashInitialPadding[2] + systemInsets.right,
                splashInitialPadding[3] + bottom,
            )
            webContainer.setPadding(
                webContainerInitialPadding[0] + systemInsets.left,
                webContainerInitialPadding[1] + systemInsets.top,
                webContainerInitialPadding[2] + systemInsets.right,
                webContainerInitialPadding[3] + bottom,
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /**
     * Case-insensitive test against fallbackHosts; a null or blank host is never known.
     */
    fun isKnownHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val set = fallbackHosts()
        return set.contains(host.lowercase(Locale.ROOT))
    }

    /**
     * Case-insensitive substring match anywhere in the URL, so either login mode counts whatever
     * the query string holds.
     */
    fun isLoginUrl(url: String?): Boolean {
        val s = url.orEmpty()
        return s.contains("/login/google_login.php", true) ||
            s.contains("/login/google_login2.php", true)
    }

    /**
     * Both the scheme and a path that starts with /oauth2redirect must match.
     */
    private fun isOAuthRedirect(uri: Uri?): Boolean {
        if (uri == null) return false
        val schemeMatches = uri.scheme == "com.googleusercontent.apps.YOUR_CLIENT_ID"
        val pathMatches = uri.path?.startsWith("/oauth2redirect") == true
        return schemeMatches && pathMatches
    }

    /**
     * Runs StartupTask on IO first, then asks fallbackManager for the current base. A throw there
     * switches to attemptFallback.
     */
    private fun loadInitialUrl() {
        loadingSpinner.visibility = View.VISIBLE
        activityScope.launch {
            // The site list: the remote config, else the cached one
            withContext(Dispatchers.IO) { StartupTask(RemoteConfigManager.getInstance(this@MainActivity), 4).run() }
            val root = runCatching { fallbackManager.currentBaseUrl() }.getOrNull()
            if (root != null) {
                activeRootUrl = normalizeRoot(root)
                if (Constant.BRIDGE_AES_ENABLED) {
                    lastLoginAESUrl =
                        activeRootUrl + "index.php?app=core&module=global&section=login"
                }
                OAuthClient.normalizeUrl(activeRootUrl)
                loadRootFresh()
            } else {
                attemptFallback()
            }
        }
    }

    // Always load a fresh page (no-cache)
    fun loadRootFresh() {
        // _ts makes each URL unique, so neither the HTTP cache nor the WebView reuses an older
        // response; the URL has the form origin?_app=1&_ts=<current ms>.
        val ts = System.currentTimeMillis().toString()
        val u = loginBaseOrigin().toUri()
            .buildUpon()
            .appendQueryParameter("_app", "1")
            .appendQueryParameter("_ts", ts)
            .build().toString()
        // X-Forwarded-Host and X-Forwarded-Proto repeat the host and scheme of the URL just built;
        // a missing scheme becomes https.
        val headers = mapOf(
            "Cache-Control" to "no-cache",
            "Pragma" to "no-cache",
            "X-Forwarded-Host" to u.toUri().host.orEmpty(),
            "X-Forwarded-Proto" to (u.toUri().scheme ?: "https")
        )
        webView.loadUrl(u, headers)
        // Drop history entries from earlier loads once the new page has committed
        clearHistoryOnFinish = true
    }

    private fun loginBaseOrigin(): String {
        val uri = runCatching { activeRootUrl.toUri() }.getOrNull()
        val host = uri?.host ?: ""
        if (uri != null && host.isNotBlank()) {
            val scheme = uri.scheme ?: "https"
            return "$scheme://${uri.authority}"
        }
        return fallbackManager.currentBaseUrl() // canonical fallback host
    }

    /**
     * WRITE_EXTERNAL_STORAGE is requested only up to API 28 and POST_NOTIFICATIONS only from API
     * 33, so on API 29–32 the array is empty and downloads start at once.
     */
    private fun missingDownloadPermissions(): Array<String> {
        val required = mutableListOf<String>()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) required += Manifest.permission.WRITE_EXTERNAL_STORAGE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            required += Manifest.permission.POST_NOTIFICATIONS
        }
        return required.toTypedArray()
    }

    @SuppressLint("UseKtx")
    fun normalizeRoot(url: String): String {
        // Falls back to the primary backup host when no authority can be read
        val primaryFallback = "https://${Constant.CHAT_BACKUP_URLS.firstOrNull() ?: Constant.CHAT_URL}"
        return try {
            val uri = url.toUri()
            val scheme = uri.scheme ?: "https"
            // Prefer authority (may include port), else host-only, else fallback
            val prefix = uri.authority ?: uri.host
            if (!prefix.isNullOrBlank()) {
                "$scheme://$prefix"
            } else primaryFallback
        } catch (t: Throwable) {
            primaryFallback
        }
    }

    /**
     * Existing non-empty capture files become FileProvider URIs, and tracked content URIs that
     * still have bytes are added after them. For example, two files, one of them empty, plus one
     * filled URI give two URIs. The result is null when nothing qualifies, and the chooser then
     * delivers null.
     */
    private fun resolveCapturedUris(): Array<Uri>? {
        val authority = Constant.providerAuthority(this@MainActivity)
        // Toma sólo archivos existentes y con tamaño > 0
        val files = pendingCaptureFiles
            .asSequence()
            .filter { it.exists() && it.length() > 0 }
            .toList()
        val uris: MutableList<Uri> = files.mapTo(ArrayList(files.size)) { file ->
            FileProvider.getUriForFile(this, authority, file)
        }
        // incluye también URIs pendientes si siguen teniendo bytes
        pendingCaptureUris
            .asSequence()
            .filter(::contentUriHasBytes)
            .mapTo(uris, { it })
        return if (uris.isNotEmpty()) uris.toTypedArray() else null
    }

    fun sendProfileToWebView(encodedProfile: String) {
        // Backslashes are escaped before quotes; in the reverse order the backslash added before
        // each quote would be doubled again. For example, a'b\ becomes a\'b\\, which stays one
        // single-quoted JS string.
        val escapedStr = encodedProfile
            .replace("\\", "\\\\")
            .replace("'", "\\'")

        val jsCode = String.format(
            Locale.ROOT,
            "javascript:(function(){try{if(typeof googleProfileLogin==='function'){googleProfileLogin('%s');}}catch(e){}})();",
            escapedStr
        )
        // Posting to the view runs the script on the view's thread; exceptions from
        // evaluateJavascript are swallowed.
        webView.post {
            try {
                webView.evaluateJavascript(jsCode, null)
            } catch (_: Exception) {
            }
        }
        // Reload the root after a fixed delay
        mainHandler.postDelayed({
            // Skipped when the activity is going away; onDestroy also removes every mainHandler
            // callback.
            if (!isFinishing && !isDestroyed) loadRootFresh()
        }, Constant.TIME_LOGIN_FALLBACK_MS.toLong())
    }

    /**
     * Configura el servidor DNS local.
     */
    private fun setupDnsProxy() {
        // Marked active before the server starts. localProxy stays null until startServer returns
        // on IO, and onDestroy stops whatever it holds by then.
        dohInterceptor.isActive = true

        lifecycle.coroutineScope.launch(Dispatchers.IO) {
            localProxy = dohInterceptor.startServer()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.allowFileAccess = true
        s.allowContentAccess = true
        s.useWideViewPort = false
        s.loadWithOverviewMode = false
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.loadsImagesAutomatically = true
        // Ensure network images load
        s.blockNetworkImage = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.mediaPlaybackRequiresUserGesture = false
        s.saveFormData = false
        s.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows supported, window.open goes to the chrome client's onCreateWindow
        // instead of replacing the current page.
        s.setSupportMultipleWindows(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WebSettingsHelper.applyApi23(s)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set only on API 26 and up, where the setting exists.
            webView.settings.safeBrowsingEnabled = false
        }

        // Hardware layer unless forced to software or on a low-RAM device
        try {
            @Suppress("DEPRECATION")
            val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
            // A software layer is used when the resource flag is set or the device reports low
            // RAM; otherwise hardware.
            val isLowRam = am?.isLowRamDevice == true
            val withNoAcc = try {
                resources.getBoolean(R.bool.force_software_layer)
            } catch (_: Exception) {
                false
            }
            val layer =
                if (withNoAcc || isLowRam) android.view.View.LAYER_TYPE_SOFTWARE else android.view.View.LAYER_TYPE_HARDWARE
            webView.setLayerType(layer, null)
            webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS)
            webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        } catch (_: Exception) { /* safe ignore */
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Keep the renderer alive while the app is visible; its death is handled in onRenderProcessGone
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            }
        } catch (_: Exception) { /* ignore */
        }

        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView only; WebView rejects them by default
        // from API 21.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.webChromeClient = MainWebChromeClient(this)
        webView.webViewClient = ChatWebViewClient(this)

        // Only the URL is used; the user agent, disposition, MIME type and length from the
        // listener are ignored.
        webView.setDownloadListener { url, _, _, _, _ ->
            url?.let { u -> handleDownloadRequest(u) }
        }
        (webView as? ThrottledWebView)?.throttleEnabled = false
    }

    // Polls for the session cookie after a login bounce, giving up after 8 s
    fun startSessionPoll() {
        // Any earlier poll is cancelled, so only one runs. The first check waits
        // TIME_LOGIN_REDIRECT_MS and later checks repeat every TIME_LOGIN_POLL_MS. While
        // loginBouncePending is false the poll keeps rescheduling itself until the
        // TIME_LOGIN_POLL_MAX_MS timer stops it.
        stopSessionPoll()
        val poll = Runnable {
            if (loginBouncePending && hasSessionCookie()) {
                loginBouncePending = false
                // The cookie store is persisted before the reload that leaves the login page.
                CookieManager.getInstance().flush()
                loadRootFresh()
            } else {
                mainHandler.postDelayed(sessionPollRunnable!!, Constant.TIME_LOGIN_POLL_MS.toLong())
            }
        }
        sessionPollRunnable = poll
        mainHandler.postDelayed(poll, Constant.TIME_LOGIN_REDIRECT_MS.toLong())
        // Stops only its own poll, so an earlier call's timer leaves a newer poll running
        mainHandler.postDelayed({ if (sessionPollRunnable === poll) stopSessionPoll() }, Constant.TIME_LOGIN_POLL_MAX_MS.toLong())
    }

    // After a login bounce: once the session cookie is there, the root loads once
    fun reloadOnceAfterLoginBounce() {
        // loginBouncePending is cleared first, so later calls and the pending poll return without
        // a second reload.
        if (!loginBouncePending || !hasSessionCookie()) return
        loginBouncePending = false
        stopSessionPoll()
        loadRootFresh()
    }

    // A new Google sign-in begins: what the last attempt left is cleared, so its code is exchanged once
    fun startGoogleOAuthOnce() {
        oauthExchangeInFlight = false
        activeOAuthCode = null
        loginFallbackTried = false
    }

    // The renderer died with the old WebView: a new one, set up as at start, loads the root
    fun resumeWebViewAfterRendererDeath() {
        // The dead view is detached and destroyed before a ThrottledWebView with the same id takes
        // its place at full size. The bridge, context menu, settings and power-save state are
        // applied again because the new view starts with defaults. No saved history is restored
        // into it.
        val dead = webView
        webContainer.removeView(dead)
        runCatching { dead.destroy() }
        webView = ThrottledWebView(this, null).also { it.id = R.id.webView }
        webContainer.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        webView.addJavascriptInterface(androidInterface, Constant.ANDROID_INTERFACE_JS)
        registerForContextMenu(webView)
        setupWebView()
        updatePowerSaver((getSystemService(POWER_SERVICE) as PowerManager).isPowerSaveMode)
        activityScope.launch { LoadRootUrlTask(this@MainActivity).run() }
    }

    private fun stopSessionPoll() {
        sessionPollRunnable?.let { mainHandler.removeCallbacks(it) }
        sessionPollRunnable = null
    }

    /**
     * Runs before onCreate, so the locale is fixed before any resource lookup. The saved lang
     * code, or ar when missing or empty, becomes the JVM default locale and the configuration
     * locale of the context passed up.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("app_language_pref", Context.MODE_PRIVATE)
        val code = prefs.getString("lang", "ar").orEmpty().ifEmpty { "ar" }

        val locale = Locale(code)
        Locale.setDefault(locale)

        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)

        // Para compatibilidad con todas las versiones de Android
        val context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and up gets a new context built with the configuration; older versions update
            // the base resources in place and keep the base context.
            newBase.createConfigurationContext(config)
        } else {
            @Suppress("DEPRECATION")
            run {
                val displayMetrics = newBase.resources.displayMetrics
                newBase.resources.updateConfiguration(config, displayMetrics)
            }
            newBase
        }

        super.attachBaseContext(context)
    }

    // Adjusts heavy work to the power-save state
    fun updatePowerSaver(on: Boolean) {
        // Applies the state to HTTP concurrency, image loader concurrency and WebView throttling.
        // With on false, throttling stops but idleDelayMs keeps its last value. Errors are
        // swallowed so a power-state change cannot crash the activity.
        try {
            HttpClientProvider.applyConcurrencyLimits(this@MainActivity, on)
            imageCache.updateConcurrency(on)
            (webView as? ThrottledWebView)?.let {
                it.throttleEnabled = on
                if (on) it.idleDelayMs = 500
            }
        } catch (_: Exception) { /* ignore */
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Both menu items report the event as handled even when the URL is null or blocked, so no
        // other handler acts on them.
        val hitTestResult = webView.hitTestResult
        val url = hitTestResult.extra
        val isDownloadAllowed = url != null &&
            !url.contains("/border/") &&
            !url.contains("/customrank/") &&
            !url.contains("/gifts/")
        return when (item.itemId) {
            R.id.download_menu -> {
                if (isDownloadAllowed) handleDownloadRequest(url!!)
                true
            }

            R.id.copy_menu -> {
                if (isDownloadAllowed) {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the image URL as plain text, labelled with the image_url string.
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.image_url), url))
                    Toast.makeText(this, R.string.url_copied, Toast.LENGTH_SHORT).show()
                }
                true
            }

            else -> super.onContextItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: edge-to-edge comes before setContentView, and views come before helpers
        // because initHelper uses webView. Launchers are registered while still in onCreate, and
        // settings come before the power-save state because updatePowerSaver reads imageCache and
        // the view.
        super.onCreate(savedInstanceState)
        // Runs before saved capture paths are restored and removes MEDIA_ files at least a day
        // old.
        sweepStaleTempCaptureFiles()
        // Habilita la depuración remota de WebView SOLO si el build es de debug
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        applySystemBarStyling()
        fallbackManager = FallbackManager.getInstance(this)
        initViews()
        initHelper()
        // --- INIT SYSTEM OBSERVERS ---
        initLaunchers()
        setupWebView()
        // Apply current Power Save state and subscribe to changes
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            updatePowerSaver(pm.isPowerSaveMode)
            val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            // Not exported, so other apps cannot send to this receiver; it is unregistered in
            // onDestroy.
            ContextCompat.registerReceiver(
                this,
                powerReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Exception) { /* ignore */
        }
        // Restore WebView state only when returning from an existing process/session.
        if (savedInstanceState != null) {
            // restoreState brings back the history and current URL. activeRootUrl is rebuilt from
            // that URL, so login and host checks follow the restored page.
            webView.restoreState(savedInstanceState)
            isWebViewReady = savedInstanceState.getBoolean("WEB_CONTAINER_VISIBLE", false)
            webView.url?.let { current -> activeRootUrl = normalizeRoot(current) }
            OAuthClient.normalizeUrl(activeRootUrl)
            val savedSessionId = savedInstanceState.getString(STATE_PENDING_CAPTURE_SESSION_ID)
            savedInstanceState.getStringArray(STATE_PENDING_CAPTURE_FILES)
                ?.mapNotNull { path -> runCatching { File(path) }.getOrNull() }
                ?.let(pendingCaptureFiles::addAll)
            savedInstanceState.getStringArray(STATE_PENDING_CAPTURE_URIS)
                ?.mapNotNull { raw -> runCatching { raw.toUri() }.getOrNull() }
                ?.let(pendingCaptureUris::addAll)
            // A different session id means a new process. No chooser callback survives that, so
            // the restored captures are deleted.
            if ((pendingCaptureFiles.isNotEmpty() || pendingCaptureUris.isNotEmpty()) &&
                savedSessionId != PROCESS_SESSION_ID
            ) {
                clearPendingCaptureFiles(deleteFiles = true)
            }
        }

        val data = intent?.data
        val isOAuthRedirect = isOAuthRedirect(data)

        // On a cold start the splash, spinner and container are shown, the DNS proxy starts, and
        // then either the code exchange or the first load runs. A warm restore only handles a
        // redirect.
        if (!isWebViewReady) {
            // Mostrar estado inicial
            splashLayout.visibility = View.VISIBLE
            loadingSpinner.visibility = View.VISIBLE
            webContainer.visibility = View.VISIBLE
            // --- Solo en frío ---
            setupDnsProxy()

            if (isOAuthRedirect) {
                handleRedirectUri(data)
            } else {
                loadInitialUrl()
            }
        } else if (isOAuthRedirect) {
            // Vine de Google a una sesión viva
            handleRedirectUri(data)
        }

        // Tied to this lifecycle owner, so the callback goes away when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, androidx.fragment.app.BackPressedHandler(this))
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        // Replaces the menu with menu_web only for image hits whose URL passes the same three path
        // checks as downloads; for anything else the menu is left as given.
        val hitTestResult = webView.hitTestResult
        if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            val url = hitTestResult.extra.orEmpty()
            val blocked = url.contains("/border/") ||
                url.contains("/customrank/") ||
                url.contains("/gifts/")

            if (!blocked) {
                menu.clear()
                menuInflater.inflate(R.menu.menu_web, menu)
            }
        }
    }

    /**
     * Teardown order: pause the WebView and drop the popup, then unregister observers and delete
     * captures. Next it denies any pending web request, cancels handler work and flushes cookies.
     * Last it stops the proxy, destroys the WebView, stops the disk-cache threads and cancels
     * coroutines.
     */
    override fun onDestroy() {
        // Intenta quedar mínimamente consistente antes de apagar
        webView.onPause()
        webView.pauseTimers()

        try {
            if (popupWebView != null) {
                runCatching { popupWebView?.destroy() }
            }
            popupWebView = null
            popupContainer.removeAllViews()
            popupContainer.visibility = View.GONE
        } catch (_: Exception) { /* ignore */
        }

        // --- RELEASE SYSTEM OBSERVERS ---
        try {
            unregisterReceiver(powerReceiver)
        } catch (_: Exception) { /* ignore */
        }
        try {
            appMemoryCallbacks?.let { applicationContext.unregisterComponentCallbacks(it) }
        } catch (_: Exception) { /* ignore */
        }

        // Release capture files and any in-flight PermissionRequest
        clearPendingCaptureFiles(deleteFiles = true)
        pendingWebPermissionRequest?.deny(); pendingWebPermissionRequest = null

        try {
            // Removes every pending mainHandler post, including the session poll and the delayed
            // root reload, so none of them runs against a destroyed WebView.
            mainHandler.removeCallbacksAndMessages(null)
            cookieFlushHandler.removeCallbacks(cookieFlushRunnable)
            cookieFlushScheduled = false
            // The debounced flush was just cancelled, so cookies are written here instead.
            forceFlushCookies()
        } catch (_: Exception) { /* ignore */
        }

        try {
            localProxy?.stop()
            localProxy = null
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // Clears the override on the calling thread and passes an empty completion
                // callback.
                ProxyController.getInstance().clearProxyOverride(Executor { it.run() }, Runnable { })
            }
        } catch (_: Exception) { /* ignore */
        }
        try {
            // The WebView is detached from its parent before destroy, as WebView documents.
            webView.stopLoading(); webView.loadUrl("about:blank"); webView.clearHistory(); (webView.parent as? android.view.ViewGroup)?.removeView(
                webView
            ); webView.removeAllViews(); webView.destroy()
        } catch (_: Exception) { /* ignore */
        }
        try {
            val pool: ExecutorService = imageCache.diskCache.executor
            try {
                // Waits at most 1 s for queued disk work, then interrupts whatever is left.
                pool.shutdown()
                if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                    pool.shutdownNow()
                }
            } catch (_: Throwable) {
                try {
                    pool.shutdownNow()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Exception) {  /* ignore */
        }
        // WebImageLoader.downloadExecutor is shared by the process: the next start's loader refreshes
        // through it, so it is not shut down with this activity
        activityScope.cancel()
        super.onDestroy()
    }

    /**
     * Handles a redirect that reaches a running activity. setIntent makes later reads of intent
     * see it, and handleRedirectUri returns at once when there is no data.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleRedirectUri(intent.data)
    }

    override fun onPause() {
        super.onPause()
        // Pause WebView and its timers
        webView.onPause()
        // pauseTimers is process-wide: it pauses JavaScript timers of every WebView, the popup
        // included, until onResume resumes them.
        webView.pauseTimers()
    }

    // Permission results for audio/camera capture and downloads
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 1001 takes this branch too. The current permission state is read rather than
            // grantResults, and only resources both requested and permitted are granted. For
            // example, a request for audio and video with only the microphone allowed grants audio
            // alone. An empty grant denies, and the request is then dropped.
            MEDIA_PERMISSION_REQUEST_CODE, 1001 -> {
                val audioGranted = arrayOf(Manifest.permission.RECORD_AUDIO).all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
                val videoGranted = arrayOf(Manifest.permission.CAMERA).all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
                pendingWebPermissionRequest?.let { req ->
                    val grant = ArrayList<String>()
                    if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && audioGranted) grant.add(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    )
                    if (req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && videoGranted) grant.add(
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    )
                    if (grant.isNotEmpty()) req.grant(grant.toTypedArray()) else req.deny()
                    pendingWebPermissionRequest = null
                }
            }

            // Audio only: shows the result, answers any pending web request with audio if it is
            // allowed, and always reports the result to the JS bridge.
            1002 -> {
                val audioGranted = arrayOf(Manifest.permission.RECORD_AUDIO).all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
                if (audioGranted) Toast.makeText(this, getString(R.string.audio_permission_granted), Toast.LENGTH_SHORT).show()
                else Toast.makeText(this, getString(R.string.audio_permission_denied), Toast.LENGTH_SHORT).show()
                pendingWebPermissionRequest?.let { req ->
                    val grant = ArrayList<String>().apply {
                        if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && audioGranted) add(
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE
                        )
                    }
                    if (grant.isNotEmpty()) req.grant(grant.toTypedArray()) else req.deny()
                    pendingWebPermissionRequest = null
                }
                // Notify JS of audio permission result
                androidInterface.onAudioPermissionResult(audioGranted)
            }

            DOWNLOAD_PERMISSION_REQUEST_CODE -> {
                // The stored download is taken and cleared before the recheck, so a denial drops
                // it and a later attempt needs a new request.
                val pending = pendingDownload
                pendingDownload = null
                if (pending == null) return // defensive: no pending download
                val missing = missingDownloadPermissions()
                if (missing.isEmpty()) {
                    enqueueSystemDownload(pending.url, pending.filename, pending.toPictures)
                } else {
                    Toast.makeText(this, R.string.download_permission_denied, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume WebView timers
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
        outState.putBoolean("WEB_CONTAINER_VISIBLE", webContainer.visibility == View.VISIBLE)
        // The capture lists are saved only when non-empty and are stored with the process id, so
        // onCreate can tell a recreation in the same process from a new process.
        if (pendingCaptureFiles.isNotEmpty()) {
            outState.putStringArray(
                STATE_PENDING_CAPTURE_FILES,
                pendingCaptureFiles.mapTo(ArrayList(pendingCaptureFiles.size)) { file -> file.absolutePath }.toTypedArray()
            )
        }
        if (pendingCaptureUris.isNotEmpty()) {
            outState.putStringArray(
                STATE_PENDING_CAPTURE_URIS,
                pendingCaptureUris.mapTo(ArrayList(pendingCaptureUris.size)) { uri -> uri.toString() }.toTypedArray()
            )
        }
        if (pendingCaptureFiles.isNotEmpty() || pendingCaptureUris.isNotEmpty()) {
            outState.putString(STATE_PENDING_CAPTURE_SESSION_ID, PROCESS_SESSION_ID)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        // Memory trimming is handled by the callbacks registered on the application context in
        // initHelper.
        super.onTrimMemory(level)
    }

    /**
     * Looks only at the top level of the app's external Pictures and Movies folders and skips
     * missing folders. Delete failures are ignored. For example, a MEDIA_ file changed 25 h ago is
     * deleted and one from 23 h ago is kept.
     */
    private fun sweepStaleTempCaptureFiles() {
        val now = System.currentTimeMillis()
        val dirs = listOf(
            getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        )
        dirs.filterNotNull().forEach { dir ->
            dir.listFiles()?.forEach { f ->
                if (f.isFile && f.name.startsWith("MEDIA_") &&
                    now - f.lastModified() >= STALE_CAPTURE_FILE_TTL_MS
                ) {
                    runCatching {
                        f.delete()
                    }
                }
            }
        }
    }
}
