/*
 * Checks UserAgents. Format and parse round-trip a list, and parse trims lines and drops blank
 * lines and later repeats. Null parses to an empty list, and a whitespace-only value sanitizes to
 * null.
 */
package com.elredex.core.model

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class UserAgentsTest {
    @Test
    fun `a fallback chain survives format and parse, blanks and repeats dropped`() {
        val chain = listOf("VLC/3.0.21 LibVLC/3.0.21", "Mozilla/5.0 (X11; Linux x86_64)")
        assertEquals(chain, UserAgents.parse(UserAgents.format(chain)))
        assertEquals(chain, UserAgents.parse(" VLC/3.0.21 LibVLC/3.0.21 \n\n${chain[1]}\nVLC/3.0.21 LibVLC/3.0.21"))
        assertEquals(emptyList<String>(), UserAgents.parse(null))
        assertEquals(null, UserAgents.sanitize(" \t"))
    }
}
