package fallback

import java.security.SecureRandom

/** PKCE (RFC 7636) helpers for the Google sign-in. */
object PkceUtils {
    @JvmField val secureRandom = SecureRandom()

    /** The code_verifier alphabet: unreserved characters, 43 to 128 of them. */
    @JvmField val VERIFIER_REGEX = Regex("^[A-Za-z0-9._~-]{43,128}$")
}
