package com.dravevio.chat.activities

import support.AppTestSupport
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    @Test
    fun launcherStartShowsSplashAndLoadsTheSiteRoot() {
        val site = StandIns.site("www.messenger.example")
        StandIns.config.serve(listOf("http://www.messenger.example:${site.port}"))

        val activity = AppTestSupport.launch().get()
        assertEquals(View.VISIBLE, activity.splashLayout.visibility)
        AppTestSupport.awaitMain { AppTestSupport.loadedUrl(activity) != null }

        val loaded = Uri.parse(AppTestSupport.loadedUrl(activity))
        assertEquals("www.messenger.example", loaded.host)
        assertEquals("1", loaded.getQueryParameter("_app"))
    }
}
