package bridge

import android.util.Base64
import com.dravevio.chat.configs.Constant
import java.security.MessageDigest
import org.json.JSONObject
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The AES form of a Google profile for google_login2.php: AES-256-GCM under SHA-256 of the bridge
 * key, sent as URL-safe Base64 (no padding) of a 12-byte nonce followed by the ciphertext and tag.
 */
object LoginDataCodec {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    private fun key(bridgeKey: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(bridgeKey.toByteArray(Charsets.UTF_8)), "AES")

    @JvmStatic
    fun encode(profile: JSONObject, bridgeKey: String = Constant.BRIDGE_KEY_DEFAULT): String {
        val nonce = ByteArray(NONCE_BYTES).also { fallback.PkceUtils.secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(bridgeKey), GCMParameterSpec(TAG_BITS, nonce))
        val sealed = cipher.doFinal(profile.toString().toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(nonce + sealed, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
