/*
 * Holds app-wide settings for the chat WebView in one singleton. These include the bridge name,
 * URL and host lists, HTTP header names, MIME types, cache limits, login paths and parameters,
 * timings and recording settings. Most are compile-time const vals inlined at each use. The
 * @JvmField vars, such as the URL lists, CHAT_URL and the flags, start empty or with defaults, can
 * be reassigned at runtime, and appear to Java as plain static fields. PACKAGE_NAME can be reached
 * only through its static getter and setter.
 */
package com.dravevio.chat.configs

import android.content.Context

object Constant {

    // ============================= توزيع الردود والتحقّقات =============================================

    const val REASON_OK = "OK"

    const val ANDROID_INTERFACE_JS = "AndroidChatJS"

    // ================ إعداد مسار الروابط =====================

    // ===== Backup URLs =====
    @JvmField var CHAT_BACKUP_URLS: List<String> = emptyList()

    // ===== Allowed navigation hosts =====
    @JvmField var CHAT_BACKUP_HOSTS: List<String> = emptyList()

    // ===== Allowed resource hosts =====
    @JvmField var CHAT_BACKUP_RES_HOSTS: List<String> = emptyList()

    // ===== عنوان تبدأ منه الواجهة (CHAT_URL) =====
    @JvmField var CHAT_URL: String = "www.site-host.example"

    // ================ إعداد مسار الروابط انتهى =====================

    // ======================== التصميم =================================

    const val ZERO_INT = 0
    const val TIME_INTERVAL_5 = 5000

    const val PARAM_CODE = "code"
    const val BLANK_STRING = ""
    /**
     * With HEX_MASK, a byte of -1 gives -1 and 0xFF = 255, which formats as "ff"; each byte
     * becomes two characters, matching HEX_MULTIPLIER.
     */
    const val HEX_FORMAT = "%02x"
    const val HEX_MASK = 0xFF
    const val HEX_MULTIPLIER = 2

    /**
     * Algorithm name in the form accepted by MessageDigest.getInstance.
     */
    const val HASH_MD5_ALGORITHM = "MD5"
    const val SCHEME_SEPARATOR = "://"
    const val TEMP_SUFFIX = ".tmp"

    const val KEYSET_FILE_NAME = "master_key_set"
    const val KEYSET_PREF_NAME = "pref_key_set"

    // ================= Cache & constants =====================
    const val CACHE_FOLDER_NAME = "web-image"
    const val CACHE_FILE_SUFFIX = ".cache"
    const val DISK_FILE_JOINER = "_"
    const val CACHE_FREE_FRACTION_CAP = 0.10
    const val CACHE_REDUCTION_FACTOR = 0.75
    const val CACHE_NO_CACHE = "no-cache"
    const val HTTP_STATUS_OK = 200

    const val COPY_BUFFER_SIZE = 4096

    const val CHARSET_SEPARATOR = "; charset="
    const val UTF8_KEY = "UTF-8"

    const val VIDEO_KEY = "video"
    const val MP4_DOT = ".mp4"
    const val JPG_DOT = ".jpg"

    const val FILE_START_WITH = "file:"
    const val AUDIO_KEY = "audio"
    const val IMAGE_KEY = "image"

    const val ALL_MIME_TYPE = "*/*"
    const val MIME_VIDEO_MP4 = "video/mp4"
    const val MIME_IMAGE_JPEG = "image/jpeg"
    const val IMAGE_MIME_PREFIX = "image/*"

    const val PATH_BORDER = "/border/"
    const val PATH_GIFTS = "/gifts/"
    const val PATH_CUSTOM_RANK = "/customrank/"
    const val FILE_MEDIA_PREFIX = "MEDIA_"
    const val HEADER_CONTENT_TYPE = "Content-Type"
    const val HEADER_CACHE_CONTROL = "Cache-Control"
    const val HEADER_PRAGMA = "Pragma"
    const val HEADER_COOKIE = "Cookie"
    const val HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto"
    const val HEADER_X_FORWARDED_HOST = "X-Forwarded-Host"
    const val HEADER_ACCESS_CONTROL = "Access-Control-Allow-Origin"
    const val HEADER_USER_AGENT = "User-Agent"
    const val CORS_ALLOW_ALL = "*"
    const val PROVIDER_SUFFIX = ".provider"
    const val HTTP_UA_WEBVIEW_CACHE = "Messenger-WebView-Cache"

    /**
     * This value is independent of providerAuthority, which reads the package name from the
     * Context it receives.
     */
    private var PACKAGE_NAME = "com.dravevio.chat"
    @JvmStatic fun getPACKAGE_NAME(): String = PACKAGE_NAME
    @JvmStatic fun setPACKAGE_NAME(pkgName: String) { PACKAGE_NAME = pkgName }
    /**
     * For example, a context whose package is com.dravevio.chat gives
     * "com.dravevio.chat.provider".
     */
    @JvmStatic fun providerAuthority(ctx: Context): String = ctx.packageName + PROVIDER_SUFFIX

    // ================= Web bridge / Base64 helpers =======================
    const val CHAT_LOGIN_PATH = "/login/google_login.php"
    const val CHAT_BRIDGE_LOGIN2_PATH = "/login/google_login2.php"

    const val CHAT_GOOGLE_LOGIN_URL = "accounts.google.com"

    const val CHAT_LOGIN_PARAM_IS_APP = "is_app"
    const val CHAT_LOGIN_PARAM_CLIENT_DATA = "clientData"
    const val CHAT_LOGIN_PARAM_BRIDGE_DATA = "glogin_data"
    /**
     * Alias with the same value, "is_app".
     */
    const val PARAM_IS_APP = CHAT_LOGIN_PARAM_IS_APP

    const val CHAT_RESPONSE_TO_GOOGLE_PROFILE_LOGIN =
        "javascript:(function(){try{if(typeof googleProfileLogin==='function'){googleProfileLogin('%s');}}catch(e){}})();"

    const val MIME_TYPE_JS = "text/javascript"
    /**
     * Const concatenation evaluates to "text/javascript; charset=UTF-8".
     */
    const val CONTENT_TYPE_JS_UTF8 = "$MIME_TYPE_JS$CHARSET_SEPARATOR$UTF8_KEY"
    const val DEVTOOLS_KEY = "devtools-detector"
    /**
     * Evaluates to "// blocked devtools-detector", a script body made only of a JavaScript
     * comment.
     */
    const val DEVTOOLS_EMPTY_JS = "// blocked $DEVTOOLS_KEY"

    @JvmStatic
    val DISK_VERSION_KEYS = arrayOf("v", "ver", "version", "ts", "t", "_", "cache", "cb")

    /** مفتاح وضع AES للجسر (OFF الآن) */
    @JvmField var BRIDGE_AES_ENABLED = false
    const val BRIDGE_KEY_DEFAULT: String = "BRIDGE_KEY_PLACEHOLDER"

    // ================= WebContainer state keys ==========================
    const val WEB_INSTANCE_STATE_KEY = "WEB_CONTAINER_VISIBLE"
    const val WEB_CONTAINER_STATE_KEY = "WEB_CONTAINER_VISIBLE"

    const val TIME_LOGIN_REDIRECT_MS = 800
    const val TIME_LOGIN_FALLBACK_MS = 2500
    const val TIME_LOGIN_POLL_MS = 500
    const val TIME_LOGIN_POLL_MAX_MS = 8000

    /**
     * The L suffix makes this a Long: 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    const val MAX_CACHE_SIZE_BYTES = 500L * 1024 * 1024
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, also a Long.
     */
    const val MIN_FREE_BYTES = 50L * 1024 * 1024

    // =================== Recording constants =======================
    const val RECORDING_FILE_NAME = "recording_temp.mp4"
    /**
     * Passed to setAudioEncodingBitRate in bits per second; the sampling rate below is in Hz.
     */
    const val RECORD_AUDIO_BITRATE = 128_000
    const val RECORD_AUDIO_SAMPLING = 44_100

    // ======================== WebView provider ضوابط =======================
    @JvmField var WEBVIEW_PROVIDER_CANDIDATES: List<String> = emptyList()

    // ================= Feature flags =======================

    @JvmField var SHOW_THREE_WAY_PICKER: Boolean = true

}
