package dns

/** A DNS-over-HTTPS JSON endpoint: queried as https://[host][path]<name>. */
data class DohEndpoint(val host: String, val path: String)
