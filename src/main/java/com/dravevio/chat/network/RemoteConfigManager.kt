package com.dravevio.chat.network

import android.content.Context
import android.content.SharedPreferences
import com.dravevio.chat.configs.Constant
import app.network.cache.HttpClientProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches domain config from remote JSON sources and applies
 * site_hosts, res_hosts and worker_url to [Constant].
 */
class RemoteConfigManager private constructor(context: Context) {

    companion object {
        private const val TAG = "RemoteConfigManager"
        private const val PREFS_NAME = "remote_config"
        private const val KEY_LAST_FETCH = "last_fetch_time"
        private const val KEY_LAST_CONFIG = "last_config_json"

        @Volatile private var instance: RemoteConfigManager? = null

        fun getInstance(context: Context): RemoteConfigManager {
            return instance ?: synchronized(this) {
                instance ?: RemoteConfigManager(context.applicationContext).also { instance = it }
            }
        }

        private fun createHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .dns(DohResolver)
                .connectionPool(HttpClientProvider.connectionPool)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
        }
    }

    private val appContext = context.applicationContext
    /**
     * Exposed as a field; holds the last applied JSON and its fetch time.
     */
    @JvmField val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * Fetch config from the configured URLs and apply the first one that loads.
     */
    suspend fun fetchAndApply(): Boolean = withContext(Dispatchers.IO) {
        var anySuccess = false
        val urls = getConfigUrls()

        for (url in urls) {
            try {
                // A network error, a non-2xx response or bad JSON on one source moves on to the
                // next URL in resource order.
                val json = fetchJson(url)
                if (json != null) {
                    applyConfig(json)
                    // The JSON is cached only after applyConfig returns, so a config that throws
                    // while being applied is never stored.
                    prefs.edit()
                        .putString(KEY_LAST_CONFIG, json.toString())
                        .putLong(KEY_LAST_FETCH, System.currentTimeMillis())
                        .apply()
                    anySuccess = true
                    break // use first successful source
                }
            } catch (_: Exception) {
            }
        }
        anySuccess
    }

    /**
     * Fetch JSON from a URL; returns null on a failed response or a missing body.
     */
    fun fetchJson(url: String): JSONObject? {
        val request = Request.Builder().url(url)
            .header("Cache-Control", "no-cache")
            .build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string() ?: return null
            // A body that is not a JSON object throws JSONException. fetchAndApply catches it and
            // tries the next URL.
            JSONObject(body)
        }
    }

    fun applyConfig(json: JSONObject) {
        // Apply site hosts
        val siteHosts = mutableListOf<String>()
        json.optJSONArray("site_hosts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val h = arr.optString(i, "").trim()
                // Blank or non-string entries are dropped, so an array of only blanks leaves the
                // hosts unchanged.
                if (h.isNotEmpty()) siteHosts.add(h)
            }
        }
        val resHosts = mutableListOf<String>()
        json.optJSONArray("res_hosts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val h = arr.optString(i, "").trim()
                if (h.isNotEmpty()) resHosts.add(h)
            }
        }
        // Apply worker URL
        val workerUrl = json.optString("worker_url", "").trim()

        if (siteHosts.isNotEmpty()) {
            // LinkedHashSet removes duplicates while keeping order: remote hosts first, then the
            // existing ones, then the worker URL. For example, remote [a,b] and existing [b,c]
            // give [a,b,c].
            val merged = LinkedHashSet<String>().apply {
                addAll(siteHosts)
                addAll(Constant.CHAT_BACKUP_URLS) // keep existing hosts after the remote ones
                if (workerUrl.isNotEmpty()) add(workerUrl)
            }
            Constant.CHAT_BACKUP_URLS = merged.toList()
            // Both constants point at the same list after a site_hosts update.
            Constant.CHAT_BACKUP_HOSTS = Constant.CHAT_BACKUP_URLS
            // Replace the primary URL when it is empty or the default host
            if (Constant.CHAT_URL.isEmpty() || Constant.CHAT_URL == "www.site-host.example") {
                // Safe to call first() because merged holds at least one remote host in this
                // branch.
                Constant.CHAT_URL = Constant.CHAT_BACKUP_URLS.first()
            }
        }

        // With no res_hosts in the JSON, the existing resource hosts stay unchanged.
        if (resHosts.isNotEmpty()) {
            val merged = LinkedHashSet<String>().apply {
                addAll(resHosts)
                addAll(Constant.CHAT_BACKUP_RES_HOSTS)
            }
            Constant.CHAT_BACKUP_RES_HOSTS = merged.toList()
        }
    }

    /**
     * Get the list of remote config URLs to try.
     * These are read from resources; blank entries are filtered out.
     */
    fun getConfigUrls(): List<String> {
        // Read from remote_config_urls array resource
        try {
            val res = appContext.resources
            // getIdentifier returns 0 when the resource is absent, which gives an empty list and
            // makes fetchAndApply return false.
            val id = res.getIdentifier("remote_config_urls", "array", appContext.packageName)
            if (id != 0) {
                val arr = res.getStringArray(id)
                return arr.filter { it.isNotBlank() }
            }
        } catch (_: Exception) {}
        // Fallback: no remote config
        return emptyList()
    }

    /**
     * Apply any previously cached config (no network).
     */
    fun applyCachedConfig() {
        // Calling this at startup restores hosts from the last successful fetch. A corrupt cache
        // is ignored.
        val cached = prefs.getString(KEY_LAST_CONFIG, null) ?: return
        try {
            applyConfig(JSONObject(cached))
        } catch (_: Exception) {}
    }
}
