package webcompat

import android.webkit.WebSettings

/** WebSettings calls of API level 23. */
object WebSettingsHelper {
    @JvmStatic
    fun applyApi23(settings: WebSettings) {
        // Raster the page off screen too, so scrolling a long chat shows no blank tiles
        settings.offscreenPreRaster = true
    }
}
