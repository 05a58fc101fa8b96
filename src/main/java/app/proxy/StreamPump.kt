package app.proxy

import java.net.Socket
import java.util.concurrent.CountDownLatch

/**
 * Copies bytes from one socket to another until end of stream or an error,
 * then shuts down the sink's output and counts down the latch.
 */
class StreamPump(
    private val source: Socket,
    private val sink: Socket,
    private val done: CountDownLatch,
) : Runnable {
    override fun run() {
        try {
            val inp = source.inputStream
            val out = sink.outputStream
            val buf = ByteArray(16384)
            var n: Int
            while (inp.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                out.flush()
            }
        } catch (_: Throwable) {
        } finally {
            try {
                try {
                    sink.shutdownOutput()
                } catch (_: Exception) {
                }
            } catch (_: Exception) {
            }
            done.countDown()
        }
    }
}
