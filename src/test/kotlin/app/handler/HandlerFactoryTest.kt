package app.handler

import android.os.Looper
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlerFactoryTest {
    @Test
    fun createdHandlerRunsPostedRunnableOnItsLooper() {
        val looper = Looper.getMainLooper()
        var ranOn: Looper? = null
        HandlerFactory.createHandler(looper).post { ranOn = Looper.myLooper() }
        shadowOf(looper).idle()
        assertSame(looper, ranOn)
    }
}
