package color.cam16

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Cam16ColorTest {
    private fun check(rgb: Long, hue: Float, chroma: Float, j: Float) {
        val c = Cam16Color.fromRgb(rgb.toInt())
        assertEquals(hue, c.hue, 0.01f)
        assertEquals(chroma, c.chroma, 0.01f)
        assertEquals(j, c.lightness, 0.01f)
        assertEquals(rgb.toInt(), c.toRgb(ViewingConditions.DEFAULT))
    }

    @Test
    fun matchesPublishedValuesAndRoundTrips() {
        check(0xFFFF0000, 27.408f, 113.357f, 46.445f)
        check(0xFF0000FF, 282.788f, 87.230f, 25.465f)
        check(0xFFFFFFFF, 209.492f, 2.869f, 100.0f)
    }
}
