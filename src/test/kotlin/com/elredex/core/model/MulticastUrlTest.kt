/*
 * Checks MulticastUrl.toFfmpegUrl. An @ before a multicast group is dropped, and a source before @
 * on rtp becomes a sources query. Other URLs, including http with a login, pass unchanged.
 */
package com.elredex.core.model

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class MulticastUrlTest {
    @Test
    fun `multicast forms become what ffmpeg reads, other URLs pass unchanged`() {
        assertEquals("udp://239.1.1.1:1234", MulticastUrl.toFfmpegUrl("udp://@239.1.1.1:1234"))
        assertEquals("rtp://239.0.0.5:5000?sources=10.0.0.1", MulticastUrl.toFfmpegUrl("rtp://10.0.0.1@239.0.0.5:5000"))
        assertEquals("http://u:p@host/a.ts", MulticastUrl.toFfmpegUrl("http://u:p@host/a.ts"))
        assertEquals("udp://239.1.1.1:1234", MulticastUrl.toFfmpegUrl("udp://239.1.1.1:1234"))
    }
}
