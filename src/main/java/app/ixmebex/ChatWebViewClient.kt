package app.ixmebex

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import com.dravevio.chat.AndroidInterface
import com.dravevio.chat.R
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import com.dravevio.chat.web.ThrottledWebView
import app.network.cache.CacheRules
import app.network.cache.HttpClientProvider
import app.oauth.OAuthClient
import fallback.PkceUtils
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom

class ChatWebViewClient(val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Set the JS bridge's trusted host as soon as a page starts loading.
        val host = runCatching { Uri.parse(url.orEmpty()).host }.getOrNull()
            ?.lowercase().orEmpty()
        // An unknown or unparsable host resets the trusted host to empty rather than keeping the
        // previous page's value.
        AndroidInterface.trustedOriginHost =
            if (activity.isKnownHost(host)) host else ""
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
        activity.flushCookiesDebounced()
        // Hide the spinner and show the page.
        activity.loadingSpinner.visibility = View.GONE
        activity.webContainer.visibility = View.VISIBLE
        activity.isWebViewReady = true
        StartupTask(activity, 3).run()
        if (activity.clearHistoryOnFinish) {
            activity.clearHistoryOnFinish = false
            view?.clearHistory()
        }

        view?.url?.let { current ->
            activity.activeRootUrl = activity.normalizeRoot(current)
            OAuthClient.normalizeUrl(activity.activeRootUrl)
            val rootHost = runCatching {
                Uri.parse(activity.activeRootUrl).host
            }.getOrNull()

            // Remember which backup site is serving the page.
            if (!rootHost.isNullOrBlank()) activity.fallbackManager.committedSiteIndexFor(rootHost)
                ?.let { idx ->
                    if (idx != activity.fallbackManager.siteIndex) {
                        // The index is saved only when it differs, which avoids a prefs write on
                        // every page load.
                        activity.fallbackManager.siteIndex = idx
                        activity.fallbackManager.saveSiteIndex()
                    }
                }

            // JS-bridge trust for the page URL that actually loaded now.
            val pageHost = runCatching { Uri.parse(current).host }.getOrNull()
                ?.lowercase().orEmpty()
            // This is set again on finish because redirects can end on a different host than the
            // one seen in onPageStarted.
            AndroidInterface.trustedOriginHost =
                if (activity.isKnownHost(pageHost)) pageHost else ""
        }

        val urlToCheck = finishedUrl ?: ""
        try {
            // Two delayed attempts at 800 ms and 2500 ms. reloadOnceAfterLoginBounce is named as a
            // one-shot, so the second call covers a slow first bounce.
            if (urlToCheck.contains("/login/google_login.php", true) ||
                urlToCheck.contains("/login/google_login2.php", true) ||
                activity.loginBouncePending) {
                activity.mainHandler.postDelayed({ activity.reloadOnceAfterLoginBounce() }, Constant.TIME_LOGIN_REDIRECT_MS.toLong())
                activity.mainHandler.postDelayed({ activity.reloadOnceAfterLoginBounce() }, Constant.TIME_LOGIN_FALLBACK_MS.toLong())
            }
        } catch (_: Exception) {
        }

        // Site language from the bc_lang cookie; Arabic unless it says English.
        val cookie = CookieManager.getInstance().getCookie(finishedUrl ?: "") ?: ""
        // Example: the cookie "a=1; bc_lang=English" gives "en". A missing cookie, an empty
        // cookie, or any other value gives "ar".
        val lang = if (cookie.isNotEmpty()) {
            cookie.split(";")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
                .let { entries ->
                    entries.firstOrNull { entry ->
                        val kv = entry.split("=", limit = 2)
                        // Keys are trimmed of spaces and control characters and compared ignoring
                        // case; the split limit of 2 keeps any '=' inside the value.
                        kv.size == 2 && kv[0].trim { it <= ' ' }.equals("bc_lang", ignoreCase = true)
                    }?.split("=", limit = 2)?.get(1)?.trim { it <= ' ' }.orEmpty()
                }.let { langVal ->
                    when {
                        langVal.equals("English", ignoreCase = true) || langVal.equals("en", ignoreCase = true) -> "en"
                        langVal.equals("Arabic", ignoreCase = true) || langVal.equals("ar", ignoreCase = true) -> "ar"
                        else -> "ar"  // default Arabic
                    }
                }
        } else {
            "ar"  // default Arabic
        }
        // While a recreate is already pending, a second language change is not recorded.
        if (!activity.langRecreatePending) {
            // A missing or empty stored language counts as "ar", so a first run with an Arabic
            // cookie writes nothing.
            val currentLang = activity.getSharedPreferences("app_language_pref", Context.MODE_PRIVATE).getString("lang", "ar")!!.ifEmpty { "ar" }
            // Only save when the language really changed.
            if (!lang.isNullOrEmpty() && lang != currentLang) {
                if ("ar" == lang || "en" == lang) {
                    activity.getSharedPreferences("app_language_pref", Context.MODE_PRIVATE).edit().putString("lang", lang).apply()
                    // The flag is only raised here; this class never clears it.
                    activity.langRecreatePending = true
                }
            }
        }
        // Page tweaks: lazy YouTube iframes, thumbnail images, off-screen GIF pausing, no video preload.
        if (view != null) {
            try {
                // The script guards itself with window.__mlkiYtHooked, so running it again on the
                // same document does nothing. Each image is also marked so it is swapped or hooked
                // only once.
                view.evaluateJavascript("""
(function(){
  if (window.__mlkiYtHooked) return; window.__mlkiYtHooked = 1;

  // ── 1. Auto-load lazy YouTube iframes (wall posts) ──
  function loadLazyYoutube(){
    document.querySelectorAll('iframe.lazyload[data-src*="youtube"]').forEach(function(el){
      if (!el.src || el.src === 'about:blank') { el.src = el.getAttribute('data-src'); }
    });
  }
  loadLazyYoutube();
  try {
    var mo = new MutationObserver(function(){ loadLazyYoutube(); });
    mo.observe(document.body, { childList: true, subtree: true });
  } catch(e){}
  // ── 4. Performance optimizations (Example Team) ──
  try {
    function swapToTumb(img){
      try {
        if (!img || img.__mlkiTumb) return;
        var src = img.getAttribute('src') || '';
        if (!src) return;
        if (src.indexOf('/upload/') < 0) return;
        if (
          src.indexOf('/upload/private/') >= 0 ||
          src.indexOf('/upload/chat/') >= 0 ||
          src.indexOf('/upload/room/') >= 0 ||
          src.indexOf('/upload/wall/') >= 0 ||
          src.indexOf('/upload/news/') >= 0 ||
          src.indexOf('/upload/upload/') >= 0
        ) return;
        if (/\.gif(\?|${'$'})/i.test(src)) return;
        if (/_tumb\.(jpg|jpeg|png|webp)(\?|${'$'})/i.test(src)) return;
        var m = src.match(/(.+?)(\.(jpg|jpeg|png|webp))(\?.*)?${'$'}/i);
        if (!m) return;
        var full = src;
        var tumb = m[1] + '_tumb.jpg' + (m[4] || '');
        img.__mlkiTumb = 1;
        img.setAttribute('data-mlki-full', full);
        img.src = tumb;
        img.addEventListener('error', function onErr(){
          img.removeEventListener('error', onErr);
          img.src = full;
        }, { once: true });
        img.addEventListener('click', function(e){
          try {
            var p = img.parentElement;
            while (p && p !== document) {
              if (p.tagName === 'A') return;
              p = p.parentElement;
            }
            e.preventDefault();
            window.__mlkiOpenImage && window.__mlkiOpenImage(full);
          } catch(_){}
        });
      } catch(_){}
    }
    window.__mlkiOpenImage = function(url){
      try {
        var old = document.getElementById('__mlki_img_overlay');
        if (old) old.remove();
        var ov = document.createElement('div');
        ov.id = '__mlki_img_overlay';
        ov.style.cssText = 'position:fixed;inset:0;z-index:2147483647;background:rgba(0,0,0,0.95);display:flex;align-items:center;justify-content:center;';
        var im = document.createElement('img');
        im.src = url;
        im.style.cssText = 'max-width:100vw;max-height:100vh;object-fit:contain;';
        ov.appendChild(im);
        ov.addEventListener('click', function(){ ov.remove(); });
        document.body.appendChild(ov);
      } catch(_){}
    };
    var PIXEL = 'data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7';
    var gifObs = null;
    try {
      gifObs = new IntersectionObserver(function(entries){
        entries.forEach(function(ent){
          var el = ent.target;
          if (ent.isIntersecting) {
            if (el.__mlkiGifReal && el.src !== el.__mlkiGifReal) el.src = el.__mlkiGifReal;
          } else {
            if (!el.__mlkiGifReal) el.__mlkiGifReal = el.src;
            if (el.src !== PIXEL) el.src = PIXEL;
          }
        });
      }, { root: null, rootMargin: '400px 0px 400px 0px', threshold: 0.01 });
    } catch(e){ gifObs = null; }
    function hookGif(img){
      try {
        if (!img || img.__mlkiGifHook) return;
        var src = img.currentSrc || img.src || '';
        if (!/\.gif(\?|${'$'})/i.test(src)) return;
        img.__mlkiGifHook = 1;
        img.__mlkiGifReal = src;
        if (gifObs) gifObs.observe(img);
      } catch(_){}
    }
    function scanImages(root){
      try {
        (root || document).querySelectorAll('img').forEach(function(img){
          swapToTumb(img);
          hookGif(img);
        });
      } catch(_){}
    }
    scanImages(document);
    try {
      var imgMo = new MutationObserver(function(muts){
        muts.forEach(function(m){
          m.addedNodes && m.addedNodes.forEach(function(n){
            if (n.nodeType !== 1) return;
            if (n.tagName === 'IMG') { swapToTumb(n); hookGif(n); }
            else scanImages(n);
          });
        });
      });
      imgMo.observe(document.body, { childList: true, subtree: true });
    } catch(_){}
    try {
      document.querySelectorAll('video').forEach(function(v){
        try { v.setAttribute('preload', 'none'); } catch(_){}
      });
    } catch(_){}
  } catch(e) { }
})();
""".trimIndent(), null)
            } catch (_: Exception) {
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            // Only main-frame failures trigger fallback; subresource errors go straight to the
            // default handler.
            val code = error.errorCode
            if (code == ERROR_CONNECT || code == ERROR_HOST_LOOKUP) {
                // Switch to DNS-over-HTTPS and reload.
                if (!activity.dohInterceptor.isActive) {
                    // Once turned on here, DoH is never switched off by this class.
                    activity.dohInterceptor.isActive = true
                }
                val target = request.url?.toString() ?: activity.activeRootUrl
                // The reload is posted rather than run inline, so it happens after this callback
                // returns. The request URL is preferred so the failed page itself is retried.
                activity.webView.post { activity.advanceFallbackAndReload(target) }
                return
            } else {
                activity.attemptFallback()
            }
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        // Debuggable builds may continue after asking; release builds always cancel.
        if ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.ssl_error_title)
                .setMessage(R.string.ssl_error_message)
                .setPositiveButton(R.string.ssl_error_continue) { _, _ -> handler.proceed() }
                .setNegativeButton(R.string.ssl_error_cancel) { _, _ -> handler.cancel() }
                .show()
        } else {
            handler.cancel()
            Toast.makeText(activity, R.string.ssl_error_message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            val code = errorResponse.statusCode
            // Only 4xx and 5xx statuses on the main frame count as failures.
            if (code in 400..599) {
                val path = request.url.encodedPath.orEmpty()
                // A failed login page is retried once with the other login URL.
                if (!activity.loginFallbackTried &&
                    (path.contains("google_login2.php") || path.contains("google_login.php"))
                ) {
                    // The flag is set before the retry, so the alternate login URL is tried at
                    // most once until something resets the flag.
                    activity.loginFallbackTried = true
                    // google_login2 falls back to the classic URL; the other page falls back to
                    // the AES URL. With no stored URL, site fallback is used instead.
                    val fallback = if (path.contains("google_login2.php")) activity.lastLoginClassicUrl
                    else activity.lastLoginAESUrl
                    if (!fallback.isNullOrEmpty()) { activity.webView.post { activity.webView.loadUrl(fallback) }; return }
                }
                activity.attemptFallback()
            }
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    // Renderer died: lower the network and cache load, then bring the WebView back.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        try {
            // Each limit is applied in its own try, so a failure in one still lets the other run
            // and the WebView resume.
            HttpClientProvider.applyConcurrencyLimits(activity, reduceLimits = true)
        } catch (_: Exception) {
        }
        try {
            activity.imageCache.updateConcurrency(downgraded = true)
        } catch (_: Exception) {
        }
        activity.runOnUiThread { activity.resumeWebViewAfterRendererDeath() }
        // Returning true tells the system the app handled the crash, so the app process is not
        // killed with the renderer.
        return true
    }

    companion object {
        // Guesses a MIME type from the file extension.
        fun guessMimeType(url: String): String {
            // Query strings and fragments are not stripped, so "a.png?v=1" falls through to
            // application/octet-stream.
            val l = url.lowercase()
            return when {
                l.endsWith(".png")  -> "image/png"
                l.endsWith(".jpg") || l.endsWith(".jpeg") -> "image/jpeg"
                l.endsWith(".webp") -> "image/webp"
                l.endsWith(".avif") -> "image/avif"
                l.endsWith(".gif")  -> "image/gif"
                l.endsWith(".svg") -> "image/svg+xml"
                l.endsWith(".ico")  -> "image/x-icon"
                l.endsWith(".woff2") -> "font/woff2"
                l.endsWith(".woff") -> "font/woff"
                l.endsWith(".ttf") -> "font/ttf"
                l.endsWith(".otf") -> "font/otf"
                l.endsWith(".mp3") -> "audio/mpeg"
                else -> "application/octet-stream"
            }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url
        val path = url.encodedPath.orEmpty()

        // Serve a stub instead of the devtools-detector script.
        if (path.contains("devtools-detector")) {
            // A 200 response with a comment-only body lets the page's script tag load without
            // error while nothing runs.
            return WebResourceResponse(
                "text/javascript",
                "UTF-8",
                Constant.HTTP_STATUS_OK,
                "OK",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Content-Type" to "text/javascript; charset=UTF-8",
                ),
                "// blocked devtools-detector".byteInputStream(),
            )
        }

        // Cacheable subresources are served from the disk cache.
        return try {
            val urlStr = url.toString()
            val accept = try {
                request.requestHeaders["Accept"].orEmpty()
            } catch (_: Exception) {
                ""
            }
            val isImageAccept = accept.contains("image", true)

            // Only GET subresources are looked up in the cache rules; main-frame loads and every
            // other method get no policy and fall through to the uncached path below.
            val policy = if (request.method.equals(
                    "GET",
                    ignoreCase = true
                ) && !request.isForMainFrame
            ) {
                CacheRules.resolveCachePolicy(
                    url = urlStr,
                    allowDefaultsAndAddons = isImageAccept
                )
            } else null
            // A null policy and a policy marked not cacheable are handled the same way: the DoH
            // path if it is active, otherwise the default WebView fetch.
            if (policy == null || !policy.cacheable) {
                // Only GET goes through the DoH interceptor; other methods must not be fetched twice.
                if (activity.dohInterceptor.isActive &&
                    request.method.equals("GET", ignoreCase = true)
                ) {
                    // A null result from the interceptor is not final; the request still falls
                    // through to the default fetch on the next line.
                    activity.dohInterceptor.intercept(request)?.let { return it }
                }
                return super.shouldInterceptRequest(view, request)
            }
            val throttled = view as? ThrottledWebView
            val blockImages = throttled?.imagesBlocked == true

            // Matches the bare domain and any subdomain, but not hosts that merely end in the same
            // text without a dot.
            val isChatLobbyHost = run {
                val h = url.host?.lowercase().orEmpty()
                h.endsWith(".chatsite.example") || h == "chatsite.example"
            }

            // A null stream means the cache could not supply the resource, so the WebView fetches
            // it itself. While images are blocked the cache serves only what it holds.
            val stream = activity.imageCache.open(
                policy.cacheKey,
                url = urlStr,
                ttlMs = policy.ttlMs,
                immutable = blockImages,
                versionAware = policy.versionAware,
            ) ?: run {
                return super.shouldInterceptRequest(view, request)
            }
            val contentType = guessMimeType(urlStr)
            // The site's own hosts get CORS headers on cached responses.
            val corsHeaders = mutableMapOf<String, String>()
            if (isChatLobbyHost) {
                corsHeaders["Access-Control-Allow-Origin"] = "*"
                corsHeaders["Access-Control-Allow-Credentials"] = "true"
            }
            // With no extra headers, the short constructor is used, which carries no status or
            // headers. Otherwise, the response is sent as 200 OK with the CORS headers.
            if (corsHeaders.isEmpty()) {
                WebResourceResponse(contentType, null, stream)
            } else {
                WebResourceResponse(
                    contentType,
                    null,
                    Constant.HTTP_STATUS_OK,
                    "OK",
                    corsHeaders,
                    stream
                )
            }
        } catch (_: Exception) {
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest,
    ): Boolean {
        val uri = request.url
        // Google sign-in runs in a Custom Tab with PKCE instead of inside the WebView.
        if (uri.host?.contains("accounts.google.com") == true) {
            activity.runOnUiThread { activity.startGoogleOAuthOnce() }
            val oa = activity.authManager
            val base = OAuthClient.AUTHORIZATION_URI
            val verifierBytes = ByteArray(32)
            PkceUtils.secureRandom.nextBytes(verifierBytes)
            val verifier = Base64.encodeToString(
                verifierBytes,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            oa.codeVerifier = verifier
            // The verifier is stored on authManager before this check. If the check fails,
            // IllegalArgumentException leaves this method after codeVerifier is already set but
            // before the prefs are written or the tab opens. 32 random bytes always encode to 43
            // URL-safe characters without padding, which is the lower bound.
            require(verifier.length in 43..128 && PkceUtils.VERIFIER_REGEX.matches(verifier)) {
                "Invalid code_verifier"
            }
            // S256 challenge: the unpadded URL-safe Base64 of the SHA-256 of the ASCII verifier. A
            // 32-byte digest always gives 43 characters.
            val challenge = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            // 16 state bytes encode to 22 URL-safe characters without padding.
            val stateBytes = ByteArray(16)
            SecureRandom().nextBytes(stateBytes)
            oa.state = Base64.encodeToString(
                stateBytes,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            // Kept for the redirect callback.
            oa.prefs.edit()
                .putString("pending_code_verifier", oa.codeVerifier)
                .putString("pending_state", oa.state)
                .commit()
            val authUri = base.buildUpon()
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("state", oa.state)
                .build()

            val customTabsIntent = CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build()
            customTabsIntent.launchUrl(activity, authUri)
            // Returning true stops the WebView from loading the Google page itself.
            return true
        }
        val host = uri.host
        if (activity.isKnownHost(host)) {
            // Leaving the login pages clears the bounce flag.
            val path = uri.encodedPath.orEmpty()
            if (!path.contains("/login/google_login.php") && !path.contains("/login/google_login2.php")) {
                activity.loginBouncePending = false
            }
            // Returning false lets the WebView load known hosts itself. A null host is passed to
            // isKnownHost unchanged.
            return false // loaded inside the WebView
        }

        // Other links open outside the app when something can handle them.
        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
        // If no activity can handle the link, it is dropped silently; true is still returned, so
        // the WebView never loads it.
        if (viewIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(viewIntent)
        }
        return true
    }
}
