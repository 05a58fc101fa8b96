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
import com.google.crypto.tink.aead.internal.AesCtrHmacAeadProtoSerialization;
import com.google.crypto.tink.aead.internal.AesEaxProtoSerialization;
import com.google.crypto.tink.aead.internal.AesGcmProtoSerialization;
import com.google.crypto.tink.aead.internal.AesGcmSivProtoSerialization;
import com.google.crypto.tink.aead.internal.ChaCha20Poly1305ProtoSerialization;
import com.google.crypto.tink.aead.internal.XAesGcmProtoSerialization;
import com.google.crypto.tink.aead.internal.XChaCha20Poly1305ProtoSerialization;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.Serialization;
import com.dravevio.chat.identity.IntegrityManager;

import java.security.GeneralSecurityException;

/**
 * One class stands in for the error callback and the four Tink serialization function types. Kind
 * picks both the role and the key type, in groups of four. Kinds 2-5 cover AES-CTR-HMAC, 6-9
 * AES-EAX, 10-13 AES-GCM, 14-17 AES-GCM-SIV, 18-21 ChaCha20Poly1305 and 22-25 XAES-GCM. Within a
 * group, offset 0 serializes parameters, 1 parses parameters, 2 serializes keys and 3 parses keys.
 * Every kind not listed in a method falls through to XChaCha20Poly1305.
 */
public final class TinkSerializationAdapter implements ErrorCallback,
        ParametersSerializer.ParametersSerializationFunction,
        ParametersParser.ParametersParsingFunction,
        KeySerializer.KeySerializationFunction,
        KeyParser.KeyParsingFunction {
    public final int kind;

    public TinkSerializationAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public void onError(Exception e) {
        // Kind 0 reports prime-token errors, and any other kind reports prepare errors.
        switch (kind) {
            case 0:
                IntegrityManager.onPrimeTokenError(e);
                return;
            default:
                IntegrityManager.onPrepareError(e);
                return;
        }
    }

    @Override // ParametersSerializationFunction
    public Serialization serializeParameters(Parameters parameters) throws GeneralSecurityException {
        // Only kinds 2, 6, 10, 14, 18 and 22 name a type here. Any other kind takes the
        // XChaCha20Poly1305 cast, which throws ClassCastException for other parameter types.
        switch (this.kind) {
            case 2:
                return AesCtrHmacAeadProtoSerialization.b((AesCtrHmacAeadParameters) parameters);
            case 6:
                return AesEaxProtoSerialization.d((AesEaxParameters) parameters);
            case 10:
                return AesGcmProtoSerialization.a((AesGcmParameters) parameters);
            case 14:
                return AesGcmSivProtoSerialization.d((AesGcmSivParameters) parameters);
            case 18:
                return ChaCha20Poly1305ProtoSerialization.c((ChaCha20Poly1305Parameters) parameters);
            case 22:
                return XAesGcmProtoSerialization.b((XAesGcmParameters) parameters);
            default:
                return XChaCha20Poly1305ProtoSerialization.d((XChaCha20Poly1305Parameters) parameters);
        }

    }

    @Override // ParametersParsingFunction
    public Parameters parseParameters(Serialization obj) throws GeneralSecurityException {
        // Kinds 3, 7, 11, 15, 19 and 23 each parse one type. For example, kind 11 yields AES-GCM
        // parameters.
        switch (this.kind) {
            case 3:
                return AesCtrHmacAeadProtoSerialization.a((ProtoParametersSerialization) obj);
            case 7:
                return AesEaxProtoSerialization.a((ProtoParametersSerialization) obj);
            case 11:
                return AesGcmProtoSerialization.b((ProtoParametersSerialization) obj);
            case 15:
                return AesGcmSivProtoSerialization.a((ProtoParametersSerialization) obj);
            case 19:
                return ChaCha20Poly1305ProtoSerialization.d((ProtoParametersSerialization) obj);
            case 23:
                return XAesGcmProtoSerialization.a((ProtoParametersSerialization) obj);
            default:
                return XChaCha20Poly1305ProtoSerialization.b((ProtoParametersSerialization) obj);
        }

    }

    @Override // KeySerializationFunction
    public Serialization serializeKey(Key key, SecretKeyAccess secretKeyAccess) throws GeneralSecurityException {
        // Kinds 4, 8, 12, 16, 20 and 24 each serialize one key type. The secret key access is
        // passed through unchanged.
        switch (this.kind) {
            case 4:
                return AesCtrHmacAeadProtoSerialization.c((AesCtrHmacAeadKey) key, secretKeyAccess);
            case 8:
                return AesEaxProtoSerialization.b((AesEaxKey) key, secretKeyAccess);
            case 12:
                return AesGcmProtoSerialization.c((AesGcmKey) key, secretKeyAccess);
            case 16:
                return AesGcmSivProtoSerialization.c((AesGcmSivKey) key, secretKeyAccess);
            case 20:
                return ChaCha20Poly1305ProtoSerialization.a((ChaCha20Poly1305Key) key, secretKeyAccess);
            case 24:
                return XAesGcmProtoSerialization.d((XAesGcmKey) key, secretKeyAccess);
            default:
                return XChaCha20Poly1305ProtoSerialization.a((XChaCha20Poly1305Key) key, secretKeyAccess);
        }
    }

    @Override // KeyParsingFunction
    public Key parseKey(Serialization serialization, SecretKeyAccess secretKeyAccess) throws GeneralSecurityException {
        // Kinds 5, 9, 13, 17, 21 and 25 each parse one key type. For example, kind 13 yields an
        // AES-GCM key.
        switch (this.kind) {
            case 5:
                return AesCtrHmacAeadProtoSerialization.d((ProtoKeySerialization) serialization, secretKeyAccess);
            case 9:
                return AesEaxProtoSerialization.c((ProtoKeySerialization) serialization, secretKeyAccess);
            case 13:
                return AesGcmProtoSerialization.d((ProtoKeySerialization) serialization, secretKeyAccess);
            case 17:
                return AesGcmSivProtoSerialization.b((ProtoKeySerialization) serialization, secretKeyAccess);
            case 21:
                return ChaCha20Poly1305ProtoSerialization.b((ProtoKeySerialization) serialization, secretKeyAccess);
            case 25:
                return XAesGcmProtoSerialization.c((ProtoKeySerialization) serialization, secretKeyAccess);
            default:
                return XChaCha20Poly1305ProtoSerialization.c((ProtoKeySerialization) serialization, secretKeyAccess);
        }
    }


}
