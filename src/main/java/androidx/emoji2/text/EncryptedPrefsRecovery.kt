package androidx.emoji2.text

import android.content.Context
import androidx.security.crypto.MasterKey
import com.dravevio.chat.identity.DeviceIdentityManager
import java.security.KeyStore

/** Recovery of DeviceIdentityManager's encrypted store. */
object EncryptedPrefsRecovery {
    private val KEYSET_ENTRIES = listOf(
        "__androidx_security_crypto_encrypted_prefs_key_keyset__",
        "__androidx_security_crypto_encrypted_prefs_value_keyset__",
    )

    /**
     * Drops the store's keysets and the master key, which can no longer decrypt each other, so
     * the next open makes them afresh. Other entries of the file stay.
     */
    @JvmStatic
    fun resetKeys(context: Context) {
        val prefs = context.getSharedPreferences(DeviceIdentityManager.PREFS_FILE, Context.MODE_PRIVATE)
        prefs.edit().apply { KEYSET_ENTRIES.forEach { remove(it) } }.commit()
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                .deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        }
    }
}
