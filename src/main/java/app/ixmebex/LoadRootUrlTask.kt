/*
 * Resolves the start URL off the main thread through StartupTask stage 2, records it as the active
 * root URL and loads it into the web view. Any failure other than cancellation falls back to a
 * fixed URL.
 */
package app.ixmebex

import com.dravevio.chat.activities.MainActivity
import app.oauth.OAuthClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadRootUrlTask(val activity: MainActivity) {

	suspend fun run() {
		try {
			val url = withContext(Dispatchers.IO) { StartupTask(activity, 2).run() } as String
			activity.activeRootUrl = url
			OAuthClient.normalizeUrl(url)
			activity.webView.loadUrl(url)
		} catch (e: CancellationException) {
			// The activity's scope was cancelled: nothing loads
			throw e
		} catch (e: Exception) {
			try { activity.webView.loadUrl("https://www.webapp.example") } catch (e2: Exception) { }
		}
	}
}
