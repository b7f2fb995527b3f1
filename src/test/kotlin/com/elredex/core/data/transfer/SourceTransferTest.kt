/*
 * Checks how SourceTransfer turns a source into share text. A source whose address carries the
 * login may only be sent sealed under a one-off code from newCode. A plain share keeps the address
 * and drops the login. The sealed text is opened here with PasswordSeal to prove the password is
 * inside it, not just left out.
 */
package com.elredex.core.data.transfer

import com.elredex.core.data.backup.PasswordSeal
import com.elredex.core.datastore.SourceCredentials
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SourceTransferTest {
    /**
     * The login sits in the query string of the address itself, so leaving out the username and
     * password fields would still leak it.
     */
    private val inAddress = SourceConfig(
        name = "Box", type = SourceType.M3U, url = "http://127.0.0.1:1/get.php?username=anna&password=s3cretPw&type=m3u",
    )
    private val withLogin = SourceConfig(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1", username = "anna", password = "s3cretPw")

    @Test
    fun credentialsInTheAddressBlockPlainShareAndAreOnlySentSealed() {
        assertFalse(SourceTransfer.isPlainShareAllowed(inAddress))
        assertTrue(SourceTransfer.isPlainShareAllowed(withLogin))
        // With no credentials and no code there is no allowed way to share this source, so encode
        // refuses with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { SourceTransfer.encode(inAddress, null, includeCredentials = false, code = null) }

        val code = SourceTransfer.newCode()
        val text = SourceTransfer.encode(inAddress, SourceCredentials("anna", "s3cretPw"), includeCredentials = true, code.toCharArray())
        assertFalse(text.contains("s3cretPw") || text.contains("anna"))
        // The share text is JSON whose sealed field holds Base64 bytes. Opening them needs the
        // same code, SourceTransfer.ITERATIONS and the v1 bytes, and yields JSON that holds the
        // password.
        val sealed = Base64.getDecoder().decode(Json.parseToJsonElement(text).jsonObject.getValue("sealed").jsonPrimitive.content)
        val details = Json.parseToJsonElement(PasswordSeal.open(sealed, code.toCharArray(), SourceTransfer.ITERATIONS, "v1".encodeToByteArray()).decodeToString())
        assertEquals("s3cretPw", details.jsonObject.getValue("password").jsonPrimitive.content)
    }

    @Test
    fun plainShareLeavesTheLoginOut() {
        val text = SourceTransfer.encode(withLogin, SourceCredentials("anna", "s3cretPw"), includeCredentials = false, code = null)
        assertFalse(text.contains("s3cretPw") || text.contains("anna"))
        assertTrue(text.contains("http://127.0.0.1:1"))
    }
}
