/*
 * The host, not a test: Robolectric starts the app the way a phone's launcher would (the
 * manifest's MAIN/LAUNCHER intent), with the stand-ins of stubs/ running on 127.0.0.1, runs its
 * main looper with WebViewHost playing the WebView's page loads, and prints what the WebView
 * loaded. Options (system properties): sites=N (the config stand-in lists N sites, default 2;
 * 0 serves no config), down=K (the first K sites are down).
 */
package stubs

import org.robolectric.RuntimeEnvironment
import com.dravevio.chat.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StandIns.start()
        StandIns.setOnline(true)
        val count = System.getProperty("sites", "2").toInt()
        val down = System.getProperty("down", "0").toInt()
        val sites = (1..count).map { i ->
            val host = "chat$i.messenger.example"
            if (i <= down) StandIns.downSite(host) else "http://$host:${StandIns.site(host).port}"
        }
        if (sites.isNotEmpty()) StandIns.config.serve(sites)
        println("Sites: $sites")

        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val host = WebViewHost(activity)
        host.run()
        host.played.forEach { println("WebView loaded: $it") }
        println("Splash shown: " + (activity.splashLayout.visibility == android.view.View.VISIBLE))
    }
}
