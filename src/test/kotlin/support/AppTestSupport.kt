package support

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.dravevio.chat.AndroidInterface
import com.dravevio.chat.activities.MainActivity
import com.dravevio.chat.configs.Constant
import com.dravevio.chat.identity.DeviceIdentityManager
import com.dravevio.chat.network.DohWebViewInterceptor
import com.dravevio.chat.network.RemoteConfigManager
import fallback.FallbackManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StandIns

/** Test helpers: a fresh app state per test, the launcher's start, and waiting on the main looper. */
object AppTestSupport {
    /** Process-wide state a new process would not have, and the stand-ins' settings. */
    fun freshProcess() {
        StandIns.start()
        StandIns.pointAppAtStandIns()
        StandIns.config.siteHosts = emptyList()
        Constant.CHAT_BACKUP_URLS = emptyList()
        Constant.CHAT_BACKUP_HOSTS = emptyList()
        Constant.CHAT_BACKUP_RES_HOSTS = emptyList()
        Constant.CHAT_URL = "www.site-host.example"
        Constant.BRIDGE_AES_ENABLED = false
        FallbackManager.instance = null
        DohWebViewInterceptor.instance = null
        RemoteConfigManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidInterface.trustedOriginHost = ""
        DeviceIdentityManager::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        StandIns.setOnline(true)
    }

    fun launch(): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
    }

    /** Runs the main looper until [done] holds (work on IO threads posts back to it). */
    fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun loadedUrl(activity: MainActivity): String? = shadowOf(activity.webView).lastLoadedUrl
}
