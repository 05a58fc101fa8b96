/*
 * Stand-in, not the app: a DNS-over-HTTPS JSON endpoint (the dns-query/resolve form) over HTTPS on
 * 127.0.0.1. A-record queries are answered from its table (type 1 answers), other names get
 * NXDOMAIN (Status 3) with no Answer.
 */
package stubs

import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import org.json.JSONArray
import org.json.JSONObject

class DohStub : StandInServer() {
    val records = ConcurrentHashMap<String, List<String>>()

    override fun answer(request: RecordedRequest): MockResponse {
        val name = request.url.queryParameter("name")?.trimEnd('.')?.lowercase()
            ?: return json(400, "{}")
        if (request.url.queryParameter("type") != "A") return json(400, "{}")
        val ips = records[name] ?: return json(200, JSONObject().put("Status", 3).toString())
        val answers = JSONArray()
        ips.forEach { answers.put(JSONObject().put("name", "$name.").put("type", 1).put("TTL", 300).put("data", it)) }
        return json(200, JSONObject().put("Status", 0).put("Answer", answers).toString())
    }

    fun start(certificates: HandshakeCertificates) {
        server.useHttps(certificates.sslSocketFactory())
        start()
    }
}
