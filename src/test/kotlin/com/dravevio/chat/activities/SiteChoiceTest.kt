package com.dravevio.chat.activities

import android.content.Context
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIns
import stubs.WebViewHost
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class SiteChoiceTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    private fun startedHost(): String? {
        val activity = AppTestSupport.launch().get()
        AppTestSupport.awaitMain { AppTestSupport.loadedUrl(activity) != null }
        return Uri.parse(AppTestSupport.loadedUrl(activity)).host
    }

    @Test
    fun aDownFirstSiteGivesWayToTheSecondWhichAlsoServesAfterARestart() {
        val sites = listOf(
            StandIns.downSite("chat1.messenger.example"),
            "http://chat2.messenger.example:${StandIns.site("chat2.messenger.example").port}",
        )
        StandIns.config.serve(sites)
        val activity = AppTestSupport.launch().get()
        val host = WebViewHost(activity)
        host.run()
        assertEquals(listOf("chat1.messenger.example", "chat1.messenger.example", "chat2.messenger.example"),
            host.played.map { Uri.parse(it).host })
        assertEquals(View.GONE, activity.splashLayout.visibility)

        AppTestSupport.freshProcess() // a new process: the app's prefs stay
        StandIns.config.serve(sites)
        assertEquals("chat2.messenger.example", startedHost())
    }

    @Test
    fun withNoConfigItStartsOnTheCachedSitesElseOnTheDefaultHost() {
        assertEquals("www.site-host.example", startedHost())

        AppTestSupport.freshProcess()
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
            .putString("last_config_json", """{"site_hosts":["chat3.messenger.example"]}""").commit()
        assertEquals("chat3.messenger.example", startedHost())
    }
}
