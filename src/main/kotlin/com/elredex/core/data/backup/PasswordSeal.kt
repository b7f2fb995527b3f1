package com.elredex.core.data.backup

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Authenticated encryption under a password: a key from PBKDF2-HMAC-SHA256 over the password and
 * a random salt, then AES-256-GCM with a random IV. The sealed form is salt ‖ IV ‖ ciphertext+tag;
 * [aad] is authenticated but not stored, so a changed header fails the tag check.
 */
internal object PasswordSeal {
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /** Smallest sealed length: salt, IV and the tag of an empty text. */
    const val MIN_SIZE = SALT_BYTES + IV_BYTES + TAG_BITS / 8

    fun seal(plain: ByteArray, password: CharArray, iterations: Int, aad: ByteArray): ByteArray {
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv, iterations, aad)
        return salt + iv + cipher.doFinal(plain)
    }

    /** The plain text; throws [javax.crypto.AEADBadTagException] for a wrong password or changed data. */
    fun open(sealed: ByteArray, password: CharArray, iterations: Int, aad: ByteArray): ByteArray {
        require(sealed.size >= MIN_SIZE) { "sealed data too short" }
        val salt = sealed.copyOfRange(0, SALT_BYTES)
        val iv = sealed.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
        val cipher = cipher(Cipher.DECRYPT_MODE, password, salt, iv, iterations, aad)
        return cipher.doFinal(sealed, SALT_BYTES + IV_BYTES, sealed.size - SALT_BYTES - IV_BYTES)
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, iv: ByteArray, iterations: Int, aad: ByteArray): Cipher {
        // The spec copies the password; it is cleared here, and the caller's array is never kept.
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            updateAAD(aad)
            key.fill(0)
        }
    }
}
