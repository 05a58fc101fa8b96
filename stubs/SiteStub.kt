/*
 * Stand-in, not the app: one chat site on 127.0.0.1. Pages are HTML that shows the Cookie header
 * it got; images are 1x1 PNGs coloured from their path; sounds and fonts are bytes made from their
 * path; HEAD answers the same headers with no body. The login pages open a session (PHPSESSID) for
 * the Google profile they carry: google_login.php from clientData (Base64 JSON), google_login2.php
 * from glogin_data (AES-256-GCM under SHA-256 of the bridge key, as the app's LoginDataCodec sends).
 */
package stubs

import android.util.Base64
import com.dravevio.chat.configs.Constant
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class SiteStub : StandInServer() {
    override fun answer(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath.lowercase()
        val builder = MockResponse.Builder().code(200)
        val body: ByteArray = when {
            path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".webp") -> {
                builder.addHeader("Content-Type", "image/png")
                png(path.hashCode())
            }
            path.endsWith(".mp3") || path.endsWith(".woff") || path.endsWith(".woff2") || path.endsWith(".ttf") -> {
                builder.addHeader("Content-Type", "application/octet-stream")
                MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            }
            else -> {
                val email = when {
                    path.endsWith("/login/google_login.php") -> url.queryParameter("clientData")
                        ?.let { JSONObject(String(Base64.decode(it, Base64.DEFAULT))).optString("email") }
                    path.endsWith("/login/google_login2.php") -> url.queryParameter("glogin_data")
                        ?.let { JSONObject(openLoginData(it)).optString("email") }
                    else -> null
                }
                if (!email.isNullOrEmpty()) {
                    builder.addHeader("Set-Cookie", "PHPSESSID=" + Integer.toHexString(email.hashCode()) + "; Path=/")
                }
                builder.addHeader("Content-Type", "text/html; charset=UTF-8")
                "<html><body>chat ${url.encodedPath}; cookie: ${request.headers["Cookie"].orEmpty()}</body></html>".toByteArray()
            }
        }
        if (request.method != "HEAD") builder.body(Buffer().write(body))
        return builder.build()
    }

    private fun openLoginData(data: String): String {
        val raw = Base64.decode(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val key = MessageDigest.getInstance("SHA-256").digest(Constant.BRIDGE_KEY_DEFAULT.toByteArray())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        return String(cipher.doFinal(raw, 12, raw.size - 12))
    }

    /** A 1x1 RGB PNG of the colour [rgb]. */
    private fun png(rgb: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val typed = type.toByteArray() + data
            out.write(int32(data.size)); out.write(typed)
            out.write(int32(CRC32().apply { update(typed) }.value.toInt()))
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", int32(1) + int32(1) + byteArrayOf(8, 2, 0, 0, 0))
        val deflater = Deflater().apply { setInput(byteArrayOf(0, (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())); finish() }
        val packed = ByteArray(64).let { it.copyOf(deflater.deflate(it)) }
        chunk("IDAT", packed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
