/*
 * Checks how UpdateChecker compares version strings. It also checks that an update API base taken
 * from settings is accepted only as plain http on a loopback host.
 */
package com.elredex.core.network.update

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateCheckerTest {
    @Test
    fun `versions compare by numbers, a release beats its pre-release and dev is oldest`() {
        // Parts compare as numbers, so 10 beats 9, and a leading v is ignored. 1.2 against 1.2.0
        // is not newer, and a suffix such as rc1 ranks below its release.
        assertTrue(UpdateChecker.isNewer("1.9.3", "v1.10.0"))
        assertFalse(UpdateChecker.isNewer("1.10.0", "1.9.9"))
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"))
        assertTrue(UpdateChecker.isNewer("1.2.0-rc1", "1.2.0"))
        assertTrue(UpdateChecker.isNewer("dev", "0.1"))
        assertFalse(UpdateChecker.isNewer("1.0.0", "nightly"))
    }

    @Test
    fun `only loopback http bases are taken from the setting`() {
        assertEquals("http://127.0.0.1:8080", UpdateChecker.localApiBaseOrNull("http://127.0.0.1:8080/"))
        assertEquals("http://[::1]:9", UpdateChecker.localApiBaseOrNull("http://[::1]:9"))
        assertNull(UpdateChecker.localApiBaseOrNull("https://updates.example.com"))
        // A host that only begins with the loopback digits is rejected, and an accepted base loses
        // its trailing slash.
        assertNull(UpdateChecker.localApiBaseOrNull("http://127.0.0.1.evil.example/"))
        assertNull(UpdateChecker.localApiBaseOrNull("file://127.0.0.1/etc"))
        assertNull(UpdateChecker.localApiBaseOrNull(" "))
    }
}
