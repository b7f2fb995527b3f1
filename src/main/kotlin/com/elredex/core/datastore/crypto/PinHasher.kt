package com.elredex.core.datastore.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Salted PBKDF2 hashes of a PIN; the PIN itself is never stored. */
class PinHasher {
    private val random = SecureRandom()

    /** Returns "salt:hash" (both Base64) for [pin] with a fresh random salt. */
    fun hash(pin: CharArray): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(derive(pin, salt))
    }

    /** True when [pin] gives [stored] (a value from [hash]). */
    fun verify(pin: CharArray, stored: String): Boolean {
        val parts = stored.split(':')
        if (parts.size != 2) return false
        val salt = Base64.getDecoder().decode(parts[0])
        return MessageDigest.isEqual(derive(pin, salt), Base64.getDecoder().decode(parts[1]))
    }

    private fun derive(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private companion object {
        const val ITERATIONS = 20_000
        val encoder: Base64.Encoder = Base64.getEncoder()
    }
}
