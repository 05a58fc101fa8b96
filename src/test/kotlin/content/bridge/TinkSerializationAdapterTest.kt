package content.bridge

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesGcmKey
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.util.SecretBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TinkSerializationAdapterTest {
    @Test
    fun roundTripsAesGcmParametersAndKey() {
        AeadConfig.register()
        val params = AesGcmParameters.builder().setKeySizeBytes(16).setIvSizeBytes(12)
            .setTagSizeBytes(16).setVariant(AesGcmParameters.Variant.TINK).build()
        val serialized = TinkSerializationAdapter(10).serializeParameters(params)
        assertEquals(params, TinkSerializationAdapter(11).parseParameters(serialized))

        val key = AesGcmKey.builder().setParameters(params)
            .setKeyBytes(SecretBytes.randomBytes(16)).setIdRequirement(7).build()
        val access = InsecureSecretKeyAccess.get()
        val keySerialization = TinkSerializationAdapter(12).serializeKey(key, access)
        assertTrue(TinkSerializationAdapter(13).parseKey(keySerialization, access).equalsKey(key))
    }
}
