package com.dravevio.chat.network

import dns.DohEndpoint
import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns
import support.AppTestSupport

@RunWith(RobolectricTestRunner::class)
class DohResolverTest {
    @Before
    fun setUp() = AppTestSupport.freshProcess()

    @Test
    fun pinsThenDohEndpointsInTurnThenTheSystemResolver() {
        val asked = StandIns.doh.requestCount
        assertEquals(listOf(StandIns.LOOPBACK), DohResolver.lookup("WWW.app.example"))
        assertEquals(asked, StandIns.doh.requestCount)

        StandIns.doh.records["only-doh.messenger.example"] = listOf("127.0.0.7", "127.0.0.8")
        // A first endpoint that does not answer gives way to the next
        DohResolver.DOH_ENDPOINTS = listOf(DohEndpoint("127.0.0.1:1", "/dns-query?type=A&name=")) + DohResolver.DOH_ENDPOINTS
        assertEquals(listOf("127.0.0.7", "127.0.0.8").map(InetAddress::getByName), DohResolver.lookup("only-doh.messenger.example"))

        assertThrows(UnknownHostException::class.java) { DohResolver.lookup("nobody.messenger.example") }
    }
}
