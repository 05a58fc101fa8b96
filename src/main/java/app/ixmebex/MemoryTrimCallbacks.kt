/*
 * Reduces HTTP and image-cache concurrency when the system reports memory pressure, and restores
 * it when pressure is only moderate. Low-memory and trim callbacks both call the same two helpers
 * with the same flag.
 */
package app.ixmebex

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import app.network.cache.HttpClientProvider
import com.dravevio.chat.activities.MainActivity

class MemoryTrimCallbacks(val activity: MainActivity) : ComponentCallbacks2 {
	override fun onConfigurationChanged(newConfig: Configuration) { }
	override fun onLowMemory() {
		try { HttpClientProvider.applyConcurrencyLimits(activity, true); activity.imageCache.updateConcurrency(true) } catch (e: Exception) {}
	}
	override fun onTrimMemory(level: Int) {
		// Bellek azalmaya başlayınca ağır trafiği kıs
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			// Levels from TRIM_MEMORY_RUNNING_LOW upward, including the UI-hidden and background
			// levels, pass true.
			try { HttpClientProvider.applyConcurrencyLimits(activity, true); activity.imageCache.updateConcurrency(true) } catch (e: Exception) {}
		}
		if (level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
			// TRIM_MEMORY_RUNNING_MODERATE and lower pass false. The two ranges do not overlap, so
			// at most one branch runs.
			try { HttpClientProvider.applyConcurrencyLimits(activity, false); activity.imageCache.updateConcurrency(false) } catch (e: Exception) {}
		}
	}
}
