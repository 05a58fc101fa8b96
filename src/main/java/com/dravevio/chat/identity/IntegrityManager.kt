/*
 * Gets Play Integrity tokens in two steps: prepare builds a token provider and stores it, then
 * primeToken asks that provider for a token bound to the given request hash and stores the token
 * string for peekCachedToken. primeToken does nothing until a provider has been stored. The
 * provider, the preparing flag and the last token are shared between the callers and the success
 * and failure callbacks; the JvmStatic invoke and error methods pass task results or failures into
 * that state.
 */
package com.dravevio.chat.identity

import android.content.Context

import async.MessageCallback

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest

import content.bridge.CallbackAdapter
import content.bridge.TinkSerializationAdapter

import java.util.concurrent.atomic.AtomicReference

object IntegrityManager {
    private const val TAG = "IntegrityManager"
    private const val CLOUD_PROJECT_NUMBER = 979312275590L

    /**
     * Set only by the prepare success callback; while null, primeToken returns at once.
     */
    private val provider = AtomicReference<StandardIntegrityTokenProvider?>(null)
    private val lastToken = AtomicReference("")   // <-- avoid platform type
    /**
     * Stops a second prepare while one is pending; it is cleared on success, on a thrown exception
     * and in onPrepareError, so a later call can retry.
     */
    @Volatile private var preparing = false

    fun prepare(ctx: Context) {
        if (provider.get() != null || preparing) return
        preparing = true
        try {
            val mgr = IntegrityManagerFactory
                .createStandard(ctx.applicationContext)

            mgr.prepareIntegrityToken(
                PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                    .build()
            )
                .addOnSuccessListener(CallbackAdapter(MessageCallback { p: StandardIntegrityTokenProvider -> // <-- typed
                    provider.set(p); preparing = false
                }, 1))
                .addOnFailureListener(TinkSerializationAdapter(1))
        } catch (t: Throwable) {
            preparing = false
        }
    }

    /**
     * Gives "" until a token has arrived.
     */
    fun peekCachedToken(): String = lastToken.get() ?: ""

    fun primeToken(nonce: String) {
        val p = provider.get() ?: return
        try {
            p.request(
                StandardIntegrityTokenRequest.builder()
                    .setRequestHash(nonce)
                    .build()
            )
                .addOnSuccessListener(CallbackAdapter(MessageCallback { t: StandardIntegrityToken -> // <-- typed
                    val s = t.token()
                    // A null or empty token is stored as "", so the cached value is never null.
                    lastToken.set(if (s.isNullOrEmpty()) "" else s)
                }, 0))
                .addOnFailureListener(TinkSerializationAdapter(0))
        } catch (t: Throwable) {
        }
    }

    @JvmStatic
    fun invokePrimeTokenCallback(callback: MessageCallback<StandardIntegrityToken>, result: Any?) {
        // Casts the untyped result; a result of any other type throws ClassCastException.
        callback.onMessage(result as StandardIntegrityToken)
    }

    @JvmStatic
    fun invokePrepareCallback(callback: MessageCallback<StandardIntegrityTokenProvider>, result: Any?) {
        callback.onMessage(result as StandardIntegrityTokenProvider)
    }

    @JvmStatic
    fun onPrimeTokenError(e: Exception) {
        // A failure keeps the previous token.
    }

    @JvmStatic
    fun onPrepareError(e: Exception) {
        preparing = false
    }
}
