package com.dravevio.chat.network

import com.dravevio.chat.configs.Constant
import dns.DohEndpoint

import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException

import javax.net.ssl.HttpsURLConnection

import okhttp3.Dns

import org.json.JSONObject

/** DNS resolver: fixed addresses for known hosts, then DNS over HTTPS (JSON), then the system resolver. */
object DohResolver : Dns {
    private const val TAG = "DohResolver"

    // Fixed addresses for the app's own hosts.
    private val DRAVEVIO_IPS = listOf("203.0.113.10", "203.0.113.11", "203.0.113.12")
    // Exact host names answered from DRAVEVIO_IPS:
    var KNOWN_HOSTS: Map<String, List<String>> = mapOf(
        "app.example" to DRAVEVIO_IPS,
        "www.app.example" to DRAVEVIO_IPS,
        "storage.app.example" to DRAVEVIO_IPS,
    )

    // Order: Cloudflare (1.0.0.1, 1.1.1.1), then Google, then Quad9. JSON via dns-query/resolve.
    var DOH_ENDPOINTS = listOf(
        DohEndpoint("1.0.0.1", "/dns-query?type=A&name="),
        DohEndpoint("1.1.1.1", "/dns-query?type=A&name="),
        DohEndpoint("8.8.8.8", "/resolve?type=A&name="),
        DohEndpoint("9.9.9.9", "/dns-query?type=A&name="),
    )

    /**
     * Lookup order: the fixed table, then each DoH endpoint in list order, then the system
     * resolver. Only the system resolver can throw UnknownHostException.
     */
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Serve pinned answers instantly if we have a pin
        KNOWN_HOSTS[hostname.lowercase()]?.let { ips ->
            return ips.map { InetAddress.getByName(it) }
        }

        // Try DoH (JSON)
        for (ep in DOH_ENDPOINTS) {
            try {
                val dohIps = queryDohJson(ep, hostname)
                // An empty answer also moves on to the next endpoint, so the system resolver is
                // reached only after every endpoint fails or returns nothing.
                if (dohIps.isNotEmpty()) {
                    return dohIps
                }
            } catch (e: Exception) {
                // Try the next endpoint.
            }
        }

        // System last-ditch
        return Dns.SYSTEM.lookup(hostname)
    }

    fun canResolve(hostname: String): Boolean = resolveFirst(hostname) != null

    /**
     * Any failure, including from the system resolver, becomes null.
     */
    fun resolveFirst(hostname: String): InetAddress? = try {
        lookup(hostname).firstOrNull()
    } catch (_: Exception) {
        null
    }

    // ---- DoH JSON helpers ----

    @Throws(IOException::class)
    private fun queryDohJson(ep: DohEndpoint, hostname: String): List<InetAddress> {
        // The host name is appended to the path as given.
        val url = URL("https://${ep.host}${ep.path}$hostname")
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            setRequestProperty("Accept", "application/dns-json")
            // Each endpoint may take up to 4 s to connect plus 4 s to read, so four endpoints can
            // delay the fallback by about 32 s.
            connectTimeout = 4_000
            readTimeout = 4_000
            instanceFollowRedirects = true
        }
        try {
            // A non-200 status counts as no answer, so the next endpoint is tried.
            if (conn.responseCode != Constant.HTTP_STATUS_OK) return emptyList()
            val body = conn.inputStream.bufferedReader().readText()
            return parseDoHJsonResponse(body)
        } finally {
            conn.disconnect()
        }
    }

    private fun parseDoHJsonResponse(json: String): List<InetAddress> {
        val result = mutableListOf<InetAddress>()
        try {
            val root = JSONObject(json)
            val answers = root.optJSONArray("Answer") ?: return emptyList()
            for (i in 0 until answers.length()) {
                val ans = answers.getJSONObject(i)
                // Type 1 is an A record. Other answer types, such as CNAME (5), are skipped.
                if (ans.optInt("type", 0) == 1) { // A record
                    val ip = ans.optString("data", "")
                    if (ip.isNotEmpty()) result.add(InetAddress.getByName(ip))
                }
            }
        } catch (e: Exception) {
            // Keep the addresses parsed so far.
        }
        // Addresses parsed before an error are still returned, so a partly broken response can
        // give a partial list.
        return result
    }
}
