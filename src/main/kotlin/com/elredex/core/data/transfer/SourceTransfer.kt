package com.elredex.core.data.transfer

import com.elredex.core.common.url.ExternalPlaybackUrls
import com.elredex.core.data.backup.PasswordSeal
import com.elredex.core.datastore.SourceCredentials
import com.elredex.core.model.SourceConfig
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The text of a source QR for another device. Without credentials it is the JSON
 * {"v":1,"name","type","url",…}. With them, all but version, name and type go into "sealed": the
 * Base64 of [PasswordSeal] (PBKDF2 + AES-GCM) under a one-time code that the user reads out on the
 * other device.
 */
object SourceTransfer {
    private const val VERSION = 1
    internal const val ITERATIONS = 200_000
    private const val CODE_LENGTH = 8
    // Crockford's Base32 letters: no I, L, O or U, so the code reads back without mix-ups.
    private const val CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val random = SecureRandom()

    /** False when the address or guide address carries credentials; such a source is only shared encrypted. */
    fun isPlainShareAllowed(source: SourceConfig): Boolean =
        !ExternalPlaybackUrls.containsCredentials(source.url) &&
            source.epgUrl?.let(ExternalPlaybackUrls::containsCredentials) != true

    /** A fresh one-time code of [CODE_LENGTH] characters. */
    fun newCode(): String = String(CharArray(CODE_LENGTH) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })

    /** [code] in groups of four, e.g. "7K2M-Q9XD". */
    fun formatCode(code: String): String = code.chunked(4).joinToString("-")

    /**
     * The QR text for [source]. With [includeCredentials] the login ([credential], else the one in
     * [source]) is sealed with [code] together with the addresses; without it no login goes out,
     * and a source whose address holds credentials is refused.
     */
    fun encode(source: SourceConfig, credential: SourceCredentials?, includeCredentials: Boolean, code: CharArray?): String {
        val details = buildJsonObject {
            put("url", source.url)
            source.epgUrl?.let { put("epgUrl", it) }
            source.userAgent?.let { put("userAgent", it) }
            put("epgOffsetMinutes", source.epgOffsetMinutes)
            if (includeCredentials) {
                (credential?.username ?: source.username)?.let { put("username", it) }
                (credential?.password ?: source.password)?.let { put("password", it) }
            }
        }
        val text = buildJsonObject {
            put("v", VERSION)
            put("name", source.name)
            put("type", source.type.name)
            if (includeCredentials) {
                requireNotNull(code) { "a code is needed to share credentials" }
                val key = code.filter { it.isLetterOrDigit() }.map { it.uppercaseChar() }.toCharArray()
                val sealed = PasswordSeal.seal(details.toString().encodeToByteArray(), key, ITERATIONS, "v$VERSION".encodeToByteArray())
                key.fill('\u0000')
                put("sealed", Base64.getEncoder().encodeToString(sealed))
            } else {
                require(isPlainShareAllowed(source)) { "the address holds credentials" }
                details.forEach { (name, value) -> put(name, value) }
            }
        }
        return text.toString()
    }
}
