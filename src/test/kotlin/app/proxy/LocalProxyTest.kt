package app.proxy

import com.dravevio.chat.network.DohResolver
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class LocalProxyTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    /** Sends [request] to the proxy on [port] and reads its answer until it closes the connection. */
    private fun exchange(port: Int, request: String): String = Socket(StandIns.LOOPBACK, port).use { socket ->
        socket.soTimeout = 10_000
        socket.getOutputStream().write(request.toByteArray())
        socket.shutdownOutput()
        String(socket.getInputStream().readBytes())
    }

    @Test
    fun theStartedAppsProxyRelaysGetAndConnectAndAnswers502ForAnUnknownHost() {
        val site = "chat1.messenger.example:${StandIns.site("chat1.messenger.example").port}"
        val activity = AppTestSupport.launch().get()
        AppTestSupport.awaitMain { activity.localProxy != null }
        val port = activity.localProxy!!.localPort

        val get = exchange(port, "GET http://$site/room?id=1 HTTP/1.1\r\nHost: $site\r\nCookie: a=1\r\n\r\n")
        assertTrue(get, get.startsWith("HTTP/1.1 200") && get.contains("chat /room; cookie: a=1"))

        val tunnel = exchange(port, "CONNECT $site HTTP/1.1\r\nHost: $site\r\n\r\nGET /tunnel HTTP/1.1\r\nHost: $site\r\n\r\n")
        assertTrue(tunnel, tunnel.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200") && tunnel.contains("chat /tunnel"))

        val missing = exchange(port, "GET http://nobody.messenger.example/ HTTP/1.1\r\nHost: nobody.messenger.example\r\n\r\n")
        assertTrue(missing, missing.startsWith("HTTP/1.1 502"))
    }

    /** Reads one HTTP head from [socket], up to and with its blank line. */
    private fun head(socket: Socket): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().also { check(it >= 0) { "closed" } }.toChar())
        return head.toString()
    }

    /** Sends a GET for [path] down the open tunnel [socket] and reads its whole answer. */
    private fun get(socket: Socket, site: String, path: String): String {
        socket.getOutputStream().write("GET $path HTTP/1.1\r\nHost: $site\r\n\r\n".toByteArray())
        val head = head(socket)
        val length = Regex("Content-Length: (\\d+)", RegexOption.IGNORE_CASE).find(head)!!.groupValues[1].toInt()
        return head + String(socket.getInputStream().readNBytes(length))
    }

    @Test
    fun everyClientIsRelayedOrClosedAndALiveTunnelStaysOpen() {
        val site = "chat1.messenger.example:${StandIns.site("chat1.messenger.example").port}"
        val proxy = LocalProxy(DohResolver).apply { assertTrue(start()) }
        try {
            // An unknown method and a malformed request are closed, not left open
            assertEquals("", exchange(proxy.localPort, "OPTIONS * HTTP/1.1\r\n\r\n"))
            assertEquals("", exchange(proxy.localPort, "GET nourl\r\n\r\n"))

            // Eight tunnels at once, two pumps each: every one carries its request
            val tunnels = List(8) { Socket(StandIns.LOOPBACK, proxy.localPort).apply { soTimeout = 10_000 } }
            for (t in tunnels) {
                t.getOutputStream().write("CONNECT $site HTTP/1.1\r\nHost: $site\r\n\r\n".toByteArray())
                assertTrue(head(t).startsWith("HTTP/1.1 200 Connection Established"))
            }
            tunnels.forEachIndexed { i, t -> assertTrue(get(t, site, "/t$i").contains("chat /t$i")) }
            // A ninth client over the proxy's cap is closed at once
            Socket(StandIns.LOOPBACK, proxy.localPort).use {
                it.soTimeout = 10_000
                assertEquals(-1, it.getInputStream().read())
            }

            // A tunnel still in use past fifty seconds stays open
            tunnels.drop(1).forEach { it.close() }
            repeat(7) {
                Thread.sleep(7_500)
                assertTrue(get(tunnels[0], site, "/live").contains("chat /live"))
            }
            tunnels[0].close()
        } finally {
            proxy.stop()
        }
    }
}
