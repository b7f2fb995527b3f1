package com.elredex.desktop

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class SelfTestTest {
    // Plays a generated test picture through the system's libmpv and renders 30 frames.
    @Test
    fun `the self test renders frames with libmpv`() {
        assertEquals(0, SelfTest.run(null))
    }
}
