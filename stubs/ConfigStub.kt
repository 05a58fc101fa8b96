/*
 * Stand-in, not the app: the remote config source. Serves /config.json on 127.0.0.1:18080 (the URL
 * of res/values remote_config_urls) made from the sites, resource hosts and worker URL a run gives
 * it; with none given it answers 404, as a missing config would.
 */
package stubs

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ConfigStub : StandInServer() {
    @Volatile var siteHosts: List<String> = emptyList()
    @Volatile var resHosts: List<String> = emptyList()
    @Volatile var workerUrl: String = ""

    override fun answer(request: RecordedRequest): MockResponse {
        if (request.url.encodedPath != "/config.json" || siteHosts.isEmpty()) return json(404, "{}")
        val body = JSONObject()
            .put("site_hosts", JSONArray(siteHosts))
            .put("res_hosts", JSONArray(resHosts))
            .put("worker_url", workerUrl)
        return json(200, body.toString())
    }

    /** Serves [sites] (base URLs or hosts) from the fixed config port, starting there once. */
    fun serve(sites: List<String>) {
        siteHosts = sites
        if (!server.started) start(PORT)
    }

    companion object {
        const val PORT = 18080
    }
}
