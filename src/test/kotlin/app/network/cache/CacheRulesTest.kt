package app.network.cache

import org.junit.Assert.assertEquals
import org.junit.Test

class CacheRulesTest {
    private val day = 86_400_000L

    @Test
    fun rulesDecideWhatIsCachedUnderWhichKeyAndHowLong() {
        val site = "https://www.messenger.example"
        fun policy(path: String, image: Boolean = true) = CacheRules.resolveCachePolicy(site + path, image)
        // Version keys leave the key (other parameters stay, in order); the host is not part of it
        assertEquals(Policy(true, "/upload/chat/p.png?x=1&y=2", 365 * day), policy("/upload/chat/p.png?v=3&x=1&TS=9&y=2"))
        // Video and scripts are never cached, not even under upload paths; nor is /upload/upload/
        for (path in listOf("/upload/chat/clip.mp4", "/video/a.png", "/upload/wall/a.js", "/upload/upload/a.png", "/index.php")) {
            assertEquals(path, false, policy(path).cacheable)
        }
        // Avatars are keyed by their whole URL and are version-aware
        assertEquals(Policy(true, "$site/avatar/avatar_user7_1.png?v=2", 365 * day, true), policy("/avatar/avatar_user7_1.png?v=2"))
        // Substring rules in order: emoticons before gifts, gifts before plain images
        assertEquals(90 * day, policy("/emoticon/gift/a.png").ttlMs)
        assertEquals(21 * day, policy("/gifts/a.gif").ttlMs)
        assertEquals(365 * day, policy("/sounds/ding.mp3").ttlMs)
        assertEquals(365 * day, policy("/fonts/a.woff2").ttlMs)
        // Extensionless defaults and add-ons only when the page asked for an image
        assertEquals(true, policy("/s/default_images/x").cacheable)
        assertEquals(false, policy("/s/default_images/x", image = false).cacheable)
    }
}
