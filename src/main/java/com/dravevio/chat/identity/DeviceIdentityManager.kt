package com.dravevio.chat.identity

import android.content.Context
import android.content.SharedPreferences

import androidx.emoji2.text.EncryptedPrefsRecovery
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.UUID

/**
 * Manages the device UUID. It is kept in EncryptedSharedPreferences, or in plain
 * preferences when the encrypted ones cannot be opened.
 */
object DeviceIdentityManager {

    private const val TAG = "DeviceIdentityManager"

    const val PREFS_FILE = "device_id"
    private const val KEY_UUID = "uuid"

    private const val LEGACY_PREFS_FILE = "device_info"
    private const val LEGACY_KEY_UUID = "device_fingerprint"

    /**
     * Volatile so the lock-free read in getOrCreate sees a value written inside the synchronized
     * block.
     */
    @Volatile private var cached: String? = null

    @JvmStatic
    fun getOrCreate(context: Context): String {
        // Fast-path (no lock) once we've done the init once.
        cached?.let { return it }

        // Serialize initialization across threads
        synchronized(this) {
            // Re-checked under the lock because another thread may have set the cache while this
            // one waited, so only one UUID is ever generated per process.
            cached?.let { return it }

            // If the encrypted store cannot be opened, this is the plain file of the same name, so
            // a UUID saved there can look missing once encryption works again.
            val prefs = safePrefs(context)

            // 1) If the new key exists, use it (fast path after first run).
            prefs.getString(KEY_UUID, null)?.let {
                cached = it
                return it
            }

            // 2) Migrate from legacy prefs if present (best-effort).
            val legacy = context
                .getSharedPreferences(LEGACY_PREFS_FILE, Context.MODE_PRIVATE)
                .getString(LEGACY_KEY_UUID, null)

            // A legacy value that is blank counts as missing, so a fresh random UUID is used. The
            // legacy entry is read but never removed.
            val uuid = legacy?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

            // 3) Persist the UUID.
            prefs.edit().putString(KEY_UUID, uuid).apply()

            cached = uuid
            return uuid
        }
    }

    /** Adopt a UUID generated authoritatively by the backend. */
    @JvmStatic
    fun adoptFromServer(context: Context, serverUuid: String) {
        // A blank server value is ignored, so the stored UUID and the cache stay as they were.
        if (serverUuid.isBlank()) return
        synchronized(this) {
            val prefs = safePrefs(context)
            // Overwrite: server is source of truth
            prefs.edit().putString(KEY_UUID, serverUuid).apply()
            cached = serverUuid
        }
    }

    /** Removes the stored UUID and clears the cache. */
    @JvmStatic
    fun reset(context: Context) {
        synchronized(this) {
            safePrefs(context).edit().remove(KEY_UUID).apply()
            // Clearing the cache makes the next getOrCreate read storage again, and with the key
            // gone it migrates or generates a new UUID.
            cached = null
        }
    }

    // ---------- helpers ----------

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun encryptedPrefs(ctx: Context): SharedPreferences {
        val mk = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            ctx,
            PREFS_FILE,
            mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Never throws. It tries the encrypted store, runs the recovery step, tries once more, then
     * falls back to plain preferences. The application context is used so an Activity is not kept
     * by the stores.
     */
    private fun safePrefs(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        return try {
            encryptedPrefs(appContext)
        } catch (t: Throwable) {
            // Encrypted prefs failed: run the recovery step (errors ignored) and try once more.
            runCatching { EncryptedPrefsRecovery.resetKeys(appContext) }
            try {
                encryptedPrefs(appContext)
            } catch (t2: Throwable) {
                // Last resort: plain prefs
                appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            }
        }
    }
}
