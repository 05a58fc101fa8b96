package app.proxy

import java.net.Socket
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
}
