/*
 * Routes Tink serialization callbacks to the global MutableSerializationRegistry, with the int
 * kind choosing both the role and the key or parameters class. Kind 0 and every other kind split
 * the two onError targets. From kind 2, each algorithm takes four kinds in a row, in the order
 * parameters serialize, parameters parse, key serialize, key parse; for example, AES-CTR-HMAC-AEAD
 * uses 2 to 5 and XAES-GCM uses 22 to 25. A kind with no case in a method takes that method's
 * default branch, which in the serialize methods casts to the XChaCha20-Poly1305 types.
 */
package content.bridge;

import callback.ErrorCallback;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.aead.AesCtrHmacAeadKey;
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters;
import com.google.crypto.tink.aead.AesEaxKey;
import com.google.crypto.tink.aead.AesEaxParameters;
import com.google.crypto.tink.aead.AesGcmKey;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.aead.AesGcmSivKey;
import com.google.crypto.tink.aead.AesGcmSivParameters;
import com.google.crypto.tink.aead.ChaCha20Poly1305Key;
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters;
import com.google.crypto.tink.aead.XAesGcmKey;
import com.google.crypto.tink.aead.XAesGcmParameters;
import com.google.crypto.tink.aead.XChaCha20Poly1305Key;
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.Serialization;
import com.dravevio.chat.identity.IntegrityManager;

import java.security.GeneralSecurityException;

public final class TinkSerializationAdapter implements ErrorCallback,
        ParametersSerializer.ParametersSerializationFunction,
        ParametersParser.ParametersParsingFunction,
        KeySerializer.KeySerializationFunction,
        KeyParser.KeyParsingFunction {
    /**
     * Each kind from 2 to 25 has a case in exactly one method, and in the other methods it takes
     * the default branch.
     */
    public final int kind;

    public TinkSerializationAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public void onError(Exception e) {
        // Kind 0 reports to onPrimeTokenError, and every other kind goes to onPrepareError.
        switch (kind) {
            case 0:
                IntegrityManager.onPrimeTokenError(e);
                return;
            default:
                IntegrityManager.onPrepareError(e);
                return;
        }
    }

    /**
     * Returns the registry's serialization of the parameters, with ProtoParametersSerialization
     * passed as the target class.
     */
    @Override // ParametersSerializationFunction
    public Serialization serializeParameters(Parameters parameters) throws GeneralSecurityException {
        switch (this.kind) {
            case 2:
                // The cast throws ClassCastException when the parameters are of another class, for
                // example AesGcmParameters reaching kind 2.
                return MutableSerializationRegistry.globalInstance().serializeParameters((AesCtrHmacAeadParameters) parameters, ProtoParametersSerialization.class);
            case 6:
                return MutableSerializationRegistry.globalInstance().serializeParameters((AesEaxParameters) parameters, ProtoParametersSerialization.class);
            case 10:
                return MutableSerializationRegistry.globalInstance().serializeParameters((AesGcmParameters) parameters, ProtoParametersSerialization.class);
            case 14:
                return MutableSerializationRegistry.globalInstance().serializeParameters((AesGcmSivParameters) parameters, ProtoParametersSerialization.class);
            case 18:
                return MutableSerializationRegistry.globalInstance().serializeParameters((ChaCha20Poly1305Parameters) parameters, ProtoParametersSerialization.class);
            case 22:
                return MutableSerializationRegistry.globalInstance().serializeParameters((XAesGcmParameters) parameters, ProtoParametersSerialization.class);
            default:
                // Kinds with no case here, such as 26 or any key-side kind, reach this
                // XChaCha20Poly1305Parameters cast.
                return MutableSerializationRegistry.globalInstance().serializeParameters((XChaCha20Poly1305Parameters) parameters, ProtoParametersSerialization.class);
        }

    }

    @Override // ParametersParsingFunction
    public Parameters parseParameters(Serialization obj) throws GeneralSecurityException {
        // Every branch makes the same registry call, so the returned Parameters depends only on
        // obj and not on the kind.
        switch (this.kind) {
            case 3:
                // A Serialization that is not a ProtoParametersSerialization throws
                // ClassCastException before the registry is reached.
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
            case 7:
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
            case 11:
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
            case 15:
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
            case 19:
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
            case 23:
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
            default:
                return MutableSerializationRegistry.globalInstance().parseParameters((ProtoParametersSerialization) obj);
        }

    }

    @Override // KeySerializationFunction
    public Serialization serializeKey(Key key, SecretKeyAccess secretKeyAccess) throws GeneralSecurityException {
        // secretKeyAccess goes to the registry unchanged, together with the key cast to the class
        // for this kind; for example, kind 12 casts to AesGcmKey.
        switch (this.kind) {
            case 4:
                return MutableSerializationRegistry.globalInstance().serializeKey((AesCtrHmacAeadKey) key, ProtoKeySerialization.class, secretKeyAccess);
            case 8:
                return MutableSerializationRegistry.globalInstance().serializeKey((AesEaxKey) key, ProtoKeySerialization.class, secretKeyAccess);
            case 12:
                return MutableSerializationRegistry.globalInstance().serializeKey((AesGcmKey) key, ProtoKeySerialization.class, secretKeyAccess);
            case 16:
                return MutableSerializationRegistry.globalInstance().serializeKey((AesGcmSivKey) key, ProtoKeySerialization.class, secretKeyAccess);
            case 20:
                return MutableSerializationRegistry.globalInstance().serializeKey((ChaCha20Poly1305Key) key, ProtoKeySerialization.class, secretKeyAccess);
            case 24:
                return MutableSerializationRegistry.globalInstance().serializeKey((XAesGcmKey) key, ProtoKeySerialization.class, secretKeyAccess);
            default:
                // Kinds with no case here fall to the XChaCha20Poly1305Key cast, so a key of any
                // other class throws ClassCastException.
                return MutableSerializationRegistry.globalInstance().serializeKey((XChaCha20Poly1305Key) key, ProtoKeySerialization.class, secretKeyAccess);
        }
    }

    @Override // KeyParsingFunction
    public Key parseKey(Serialization serialization, SecretKeyAccess secretKeyAccess) throws GeneralSecurityException {
        // As in parseParameters, all branches are identical, so the result depends only on the
        // serialization and secretKeyAccess.
        switch (this.kind) {
            case 5:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
            case 9:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
            case 13:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
            case 17:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
            case 21:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
            case 25:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
            default:
                return MutableSerializationRegistry.globalInstance().parseKey((ProtoKeySerialization) serialization, secretKeyAccess);
        }
    }


}
