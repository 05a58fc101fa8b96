/*
 * Runs a small HTTP proxy on the loopback interface. An accept thread hands each connection to a
 * bounded pool, and handleClient reads the request line and sends it to either a CONNECT tunnel or
 * plain HTTP forwarding. Both paths resolve the host, using the injected resolver for hosts
 * matched by isAppHost and system DNS otherwise, then connect upstream. relay then copies bytes
 * both ways with two StreamPumps on a second pool and closes both sockets once both directions
 * end. start must be called before use, and stop closes the listener and discards both pools,
 * which are rebuilt lazily on the next use.
 */
package app.proxy

import android.util.Log
import com.dravevio.chat.network.DohResolver
import okhttp3.Dns
import threads.NamedThreadFactory
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LocalProxy(dnsResolver: DohResolver) {

    /**
     * Held only through the okhttp Dns interface; lookup is called only for hosts that isAppHost
     * accepts.
     */
    private val dnsResolver: Dns = dnsResolver

    private var serverSocket: ServerSocket? = null
    /**
     * Stays 0 until start succeeds, then holds the port the system picked for the loopback
     * listener.
     */
    var localPort: Int = 0; private set

    /**
     * Written by start and stop on the caller's thread and read by the accept loop, so it is
     * volatile.
     */
    @Volatile private var running = false
    @Volatile private var primaryPool: ThreadPoolExecutor? = null
    @Volatile private var fallbackPool: ThreadPoolExecutor? = null

    /** Lazy primary pool — lives only while proxy is running. */
    private fun getPrimaryPool(): ExecutorService =
        primaryPool ?: synchronized(this) {
            // Double-checked creation: the volatile read avoids locking, and the re-check under
            // the lock keeps two callers from both building a pool. With a SynchronousQueue and a
            // maximum of 8 threads, nothing waits in a queue. Threads are created on demand from
            // zero and die after 60 idle seconds.
            primaryPool ?: ThreadPoolExecutor(
                0, 8,
                60L, TimeUnit.SECONDS,
                SynchronousQueue(),
                NamedThreadFactory(0),
                // A client over the cap is refused, so the accept loop closes it
                ThreadPoolExecutor.AbortPolicy()
            ).also { primaryPool = it }
        }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    fun start(): Boolean {
        val ss = try {
            ServerSocket(0, 100, InetAddress.getByName("127.0.0.1"))  // port 0 = auto-assign
        } catch (e: Exception) {
            // A bind failure leaves every field untouched.
            return false
        }
        return try {
            localPort = ss.localPort
            serverSocket = ss
            running = true

            // Daemon, so the accept loop never keeps the process alive on its own.
            Thread({
                while (running) {
                    val client = try {
                        ss.accept()
                    } catch (_: SocketException) {
                        // Socket closed by proxy.stop() — normal shutdown
                        break
                    } catch (e: Exception) {
                        Log.w("Proxy", "accept() error: ${e.message}")
                        // Any accept error other than a socket close drops that one attempt and
                        // keeps listening.
                        continue
                    }
                    try {
                        // A 30 s read timeout makes a stalled header read throw inside
                        // handleClient, and it also ends the client-to-remote pump after 30 s
                        // without data.
                        client.soTimeout = 30000
                        client.tcpNoDelay = true
                        getPrimaryPool().execute { handleClient(client) }
                    } catch (e: Exception) {
                        Log.w("Proxy", "Failed to enqueue client: ${e.message}")
                        try {
                            client.close()
                        } catch (_: Exception) {
                        }
                    }
                }
            }, "proxy-accept").apply { isDaemon = true }.start()

            true
        } catch (e: Exception) {
            // Reached only if starting the accept thread fails; the listener is closed and start
            // reports false.
            running = false
            try {
                ss.close()
            } catch (_: Exception) {
            }
            false
        }
    }

    fun stop() {
        // Cleared before closing the socket, so the SocketException that close causes in accept()
        // ends the loop instead of being retried.
        running = false
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null

        try {
            primaryPool?.shutdownNow()
        } catch (_: Exception) {
        }
        // Shutdown per-stream fallback pool
        try {
            fallbackPool?.shutdownNow()
        } catch (_: Exception) {
        }
        // Nulling both pools lets a later start and relay build fresh ones through their lazy
        // getters.
        primaryPool = null
        fallbackPool = null
    }

    // ── Request handling ─────────────────────────────────────────────────────

    private fun handleClient(client: Socket) {
        try {
            val reader = client.inputStream
            // Returns with no reply when the stream ends before any byte arrives.
            val requestLine = readLine(reader) ?: return

            // Methods are matched case-sensitively by prefix, including the trailing space.
            if (requestLine.startsWith("CONNECT ")) {
                handleConnect(client, requestLine)
            } else if (requestLine.startsWith("GET ") ||
                requestLine.startsWith("POST ") ||
                requestLine.startsWith("HEAD ") ||
                requestLine.startsWith("PUT ") ||
                requestLine.startsWith("DELETE ")
            ) {
                handleHttp(client, requestLine)
            }
        } catch (_: Exception) {
        } finally {
            // The handlers return once the connection is over (relayed, refused or malformed), and
            // an unknown method gets no answer: the client is closed on every path.
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun handleConnect(client: Socket, requestLine: String) {
        // For example, "CONNECT host:8443 HTTP/1.1" gives host "host" and port 8443. A missing or
        // non-numeric port becomes 443, and a colon at index 0 counts as no port.
        val parts = requestLine.split(" ")
        if (parts.size < 2) return

        val hostPort = parts[1]
        val colonIdx = hostPort.indexOf(':')
        var host: String
        var port: Int

        if (colonIdx > 0) {
            host = hostPort.substring(0, colonIdx)
            port = hostPort.substring(colonIdx + 1).toIntOrNull() ?: 443
        } else {
            host = hostPort
            port = 443
        }

        // Read the rest of CONNECT headers
        val reader = client.inputStream
        // CONNECT headers are consumed and dropped so the tunnel starts at the client's first
        // payload byte; the loop stops at the blank line or at end of stream.
        while (true) {
            val line = readLine(reader) ?: break
            if (line.isEmpty()) break
        }

        val addresses = if (isAppHost(host)) {
            try {
                dnsResolver.lookup(host)
            } catch (e: Exception) {
                sendBadGateway(client); return
            }
        } else {
            try {
                InetAddress.getAllByName(host).toList()
            } catch (e: Exception) {
                sendBadGateway(client); return
            }
        }
        if (addresses.isEmpty()) {
            sendBadGateway(client); return
        }

        val remote = Socket()
        try {
            // Only the first resolved address is tried, with a 10 s connect timeout. The 45 s read
            // timeout ends the remote-to-client pump after that long without data.
            remote.connect(InetSocketAddress(addresses.first(), port), 10000)
            remote.soTimeout = 45000
        } catch (e: Exception) {
            sendBadGateway(client)
            try {
                remote.close()
            } catch (_: Exception) {
            }
            return
        }

        // Send 200 to client
        val out = client.outputStream
        // Success is sent only after the upstream connect works, so a failed connect gets a 502
        // instead.
        out.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
        out.flush()

        // Bidirectional relay
        relay(client, remote)
    }

    private fun handleHttp(client: Socket, requestLine: String) {
        // Parse: "METHOD URL HTTP/1.x"
        val parts = requestLine.split(" ", limit = 3)
        if (parts.size < 3) return

        val method = parts[0]
        val url: URL
        try {
            url = URL(parts[1])
        } catch (e: Exception) {
            return
        }

        val host = url.host ?: return
        // URL.port is -1 when the URL names no port, which selects 80.
        val port = if (url.port > 0) url.port else 80

        // Read headers
        val reader = client.inputStream
        // Header lines are collected as read and written upstream in the same order, unchanged.
        val headers = mutableListOf<String>()
        while (true) {
            val line = readLine(reader) ?: break
            if (line.isEmpty()) break
            headers.add(line)
        }

        val addresses = if (isAppHost(host)) {
            try {
                dnsResolver.lookup(host)
            } catch (e: Exception) {
                sendBadGateway(client); return
            }
        } else {
            try {
                InetAddress.getAllByName(host).toList()
            } catch (e: Exception) {
                sendBadGateway(client); return
            }
        }
        if (addresses.isEmpty()) {
            sendBadGateway(client); return
        }

        val remote = Socket()
        try {
            remote.connect(InetSocketAddress(addresses.first(), port), 10000)
            remote.soTimeout = 45000
        } catch (e: Exception) {
            sendBadGateway(client)
            try {
                remote.close()
            } catch (_: Exception) {
            }
            return
        }

        // Forward request
        val path = url.file ?: "/"
        val finalPath = if (path.isEmpty()) "/" else path

        // Rewrites the absolute URL into origin form. Any request body is not read here: relay
        // copies it from the client stream after the headers.
        val reqLine = "$method $finalPath ${parts[2]}\r\n"
        val os = remote.outputStream
        os.write(reqLine.toByteArray(Charsets.US_ASCII))
        for (h in headers) {
            os.write("$h\r\n".toByteArray(Charsets.US_ASCII))
        }
        os.write("\r\n".toByteArray())
        os.flush()

        // Relay response
        relay(client, remote)
    }

    private fun relay(client: Socket, remote: Socket) {
        // Same double-checked lazy creation as the primary pool, built on the first relay.
        val pool = fallbackPool ?: synchronized(this) {
            fallbackPool ?: ThreadPoolExecutor(
                0,
                8,
                60L,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                NamedThreadFactory(1),
                // A pump over the cap runs on a thread of its own rather than being dropped
                RejectedExecutionHandler { r, _ -> Thread(r, "proxy-pump-fb").start() }
            ).also { fallbackPool = it }
        }

        // One count per direction, so await returns only after both pumps have finished.
        val done = java.util.concurrent.CountDownLatch(2)

        // Each pump shuts down its sink's output when its source ends, so the peer sees end of
        // stream while the other direction keeps flowing.
        val pump1 = StreamPump(client, remote, done)
        val pump2 = StreamPump(remote, client, done)

        // After stop has shut the pool down, the pumps run on plain threads instead.
        if (!pool.isShutdown) {
            try {
                pool.submit(pump1)
                pool.submit(pump2)
                // Wait for both directions, then fall through to socket close. Each pump ends at
                // end of stream or when its socket's read timeout passes with no data.
                done.await()
            } catch (e: Exception) {
                Thread(pump1, "proxy-c2s-fb").start()
                Thread(pump2, "proxy-s2c-fb").start()
                done.await()
            }
        } else {
            Thread(pump1, "proxy-c2s-nopool").start()
            Thread(pump2, "proxy-s2c-nopool").start()
            done.await()
        }

        // Both relay directions have finished; close both sockets.
        try {
            client.close()
        } catch (_: Exception) {
        }
        try {
            remote.close()
        } catch (_: Exception) {
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    companion object {
        /**
         * Case-insensitive; matches the exact domain or any subdomain of it, but not a name that
         * merely ends in the same letters without a dot.
         */
        private fun isAppHost(host: String): Boolean = host.lowercase().let { h ->
            h == "messenger.example" || h.endsWith(".messenger.example")
        }

        /**
         * Reads one byte at a time with no buffer, so bytes after the header block stay in the
         * socket stream for relay. Each byte becomes one char without decoding. Only CRLF ends a
         * line, and a bare LF stays inside it. At end of stream a partial line is returned, and
         * null is returned only when nothing was read.
         */
        private fun readLine(stream: InputStream): String? {
            val sb = StringBuilder(256)
            var prev = -1
            while (true) {
                val b = stream.read()
                if (b < 0) return if (sb.isEmpty()) null else sb.toString()
                if (prev == '\r'.code && b == '\n'.code) {
                    sb.deleteCharAt(sb.length - 1)
                    return sb.toString()
                }
                sb.append(b.toChar())
                prev = b
            }
        }

        private fun sendBadGateway(client: Socket) {
            try {
                val out = client.outputStream
                // Content-Length 0 tells the client the error response has no body.
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                out.flush()
                // Nothing reads this connection any more: closed, or the client would wait on it
                client.close()
            } catch (_: Exception) {
            }
        }
    }
}
