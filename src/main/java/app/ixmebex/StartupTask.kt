/*
 * Groups five startup jobs behind one run() entry point chosen by stage, which returns Unit, a URL
 * string or a Boolean. Stages 0 and 2 share the fallback manager's siteIndex, and both persist it
 * under site_index. Stage 2 probes backup URLs with blocking HEAD requests, so LoadRootUrlTask
 * runs it on the IO dispatcher. Stage 0 steps to the next backup and reloads the web view. Any
 * stage other than 0 to 3 expects a RemoteConfigManager owner.
 */
package app.ixmebex

import android.view.View
import android.webkit.CookieManager
import androidx.core.content.edit
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import com.dravevio.chat.network.RemoteConfigManager
import app.oauth.OAuthClient
import fallback.FallbackManager
import okhttp3.Request

class StartupTask(val owner: Any, val stage: Int) {

	/**
	 * The owner must match the stage's cast, or run throws ClassCastException.
	 */
	fun run(): Any = when (stage) {
		0 -> switchRootUrl(owner as MainActivity)
		1 -> flushCookies(owner as MainActivity)
		2 -> pickReachableUrl(owner as MainActivity)
		3 -> hideSplash(owner as MainActivity)
		else -> fetchRemoteConfig(owner as RemoteConfigManager)
	}

	private fun switchRootUrl(activity: MainActivity): Any {
		val fm = activity.fallbackManager
		val urls = Constant.CHAT_BACKUP_URLS
		val nextUrl =
			if (urls.isEmpty()) "https://" + Constant.CHAT_URL
			else {
				// The index advances without wrapping. With three URLs, index 2 stays 2, so
				// repeated switches stay on the last backup.
				fm.siteIndex = (fm.siteIndex + 1).coerceAtMost(urls.size - 1)
				fm.prefs.edit { putInt("site_index", fm.siteIndex) }
				fm.currentBaseUrl()
			}
		// An unchanged URL gives nothing new to load, so only the spinner is hidden.
		if (nextUrl != activity.activeRootUrl) {
			activity.activeRootUrl = nextUrl
			OAuthClient.normalizeUrl(nextUrl)
			activity.webContainer.visibility = View.GONE
			activity.webView.loadUrl(nextUrl)
		} else {
			activity.loadingSpinner.visibility = View.GONE
		}
		return Unit
	}

	private fun flushCookies(activity: MainActivity): Any {
		try {
			CookieManager.getInstance().flush()
		} catch (e: Exception) { }
		activity.cookieFlushScheduled = false
		return Unit
	}

	private fun pickReachableUrl(activity: MainActivity): String {
		val fallbackManager = activity.fallbackManager
		val backupUrls = Constant.CHAT_BACKUP_URLS
		if (backupUrls.isEmpty()) {
			return FallbackManager.withScheme(Constant.CHAT_URL)
		}
		// The saved index is capped to the list. With three URLs and siteIndex 5, startIdx is 2
		// and the probe order is urls[2], urls[0], urls[1].
		val startIdx = fallbackManager.siteIndex.coerceAtMost(backupUrls.size - 1)
		val order = mutableListOf<String>()
		order.add(backupUrls[startIdx])
		backupUrls.indices.forEach { i -> if (i != startIdx) order.add(backupUrls[i]) }
		for (url in order) {
			val reachable = try {
				val head = Request.Builder()
					.url(FallbackManager.withScheme(url))
					.head()
					.build()
				// Any status from 200 to 399 counts as reachable. Exceptions count as unreachable.
				fallbackManager.client.newCall(head).execute().use { it.code in 200..399 }
			} catch (e: Exception) {
				false
			}
			if (reachable) {
				// If the list has duplicate entries, the first matching index is saved.
				val idx = backupUrls.indexOfFirst { it == url }.takeIf { it >= 0 } ?: startIdx
				fallbackManager.siteIndex = idx
				fallbackManager.prefs.edit { putInt("site_index", idx) }
				return FallbackManager.withScheme(url)
			}
		}
		// When no URL answers, the index resets to the first backup.
		fallbackManager.siteIndex = 0
		fallbackManager.prefs.edit { putInt("site_index", 0) }
		return FallbackManager.withScheme(backupUrls[0])
	}

	private fun hideSplash(activity: MainActivity): Any {
		activity.splashLayout.visibility = View.GONE
		return Unit
	}

	private fun fetchRemoteConfig(manager: RemoteConfigManager): Any {
		val urls = manager.getConfigUrls()
		if (urls.isEmpty()) return false
		for (url in urls) {
			try {
				// A null result or an exception moves on to the next URL. The first success is
				// applied and cached along with its fetch time.
				val json = manager.fetchJson(url) ?: continue
				manager.applyConfig(json)
				manager.prefs.edit {
					putString("last_config_json", json.toString())
					putLong("last_fetch_time", System.currentTimeMillis())
				}
				return true
			} catch (e: Exception) {
			}
		}
		// This is reached only after every configured URL has failed.
		manager.applyCachedConfig()
		return false
	}
}
