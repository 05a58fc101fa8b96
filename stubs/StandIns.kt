/*
 * Stand-ins, not the app: starts the stand-in servers of stubs/ on 127.0.0.1 (the chat sites, the
 * remote config, DNS over HTTPS, Google's token and userinfo endpoints) and points the app's fixed
 * addresses at them: DohResolver's pins and DoH endpoints, OAuthClient's Google endpoints. The DoH
 * stand-in speaks HTTPS with a certificate made at run time, which this JVM is made to trust.
 * It also gives the device a network, as a phone has (Robolectric's reaches no internet).
 */
package stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.oauth.OAuthClient
import com.dravevio.chat.network.DohResolver
import dns.DohEndpoint
import java.net.InetAddress
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object StandIns {
    val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

    val doh = DohStub()
    val google = GoogleStub()
    val config = ConfigStub()
    private val sites = mutableMapOf<String, Int>()
    private var started = false

    /** Starts the shared stand-ins once and points the app at them. */
    @Synchronized
    fun start() {
        if (started) return
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        doh.start(HandshakeCertificates.Builder().heldCertificate(held).build())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().sslSocketFactory()
        )
        google.start()
        started = true
        pointAppAtStandIns()
    }

    /** The app's settings for this machine; a test that changes them calls this again. */
    fun pointAppAtStandIns() {
        DohResolver.KNOWN_HOSTS = DohResolver.KNOWN_HOSTS.mapValues { listOf("127.0.0.1") }
        DohResolver.DOH_ENDPOINTS = listOf(
            DohEndpoint("127.0.0.1:${doh.port}", "/dns-query?type=A&name="),
            DohEndpoint("127.0.0.1:${doh.port}", "/resolve?type=A&name="),
        )
        OAuthClient.TOKEN_URI = google.url("/token")
        OAuthClient.USERINFO_URI = google.url("/oauth2/v3/userinfo")
    }

    /** A chat site stand-in under [host] (known to the DoH stand-in); its base URL has its port. */
    @Synchronized
    fun site(host: String): SiteStub {
        val site = SiteStub().also { it.start() }
        sites[host] = site.port
        doh.records[host] = listOf("127.0.0.1")
        return site
    }

    /** A site under [host] that resolves but where nothing listens. */
    @Synchronized
    fun downSite(host: String): String {
        val port = ServerSocket(0, 1, LOOPBACK).use { it.localPort }
        sites[host] = port
        doh.records[host] = listOf("127.0.0.1")
        return "http://$host:$port"
    }

    fun portOf(host: String): Int? = sites[host]

    /** The device's network: one that reaches the internet, as a phone's would, or none. */
    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }
}

/** A MockWebServer on 127.0.0.1 whose answers [answer] works out from each request. */
abstract class StandInServer {
    protected val server = MockWebServer()
    val port: Int get() = server.port
    val requestCount: Int get() = server.requestCount

    abstract fun answer(request: RecordedRequest): MockResponse

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(StandIns.LOOPBACK, port)
    }

    fun url(path: String): String = server.url(path).toString()

    fun stop() = server.close()

    protected fun json(code: Int, body: String) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(body).build()
}
