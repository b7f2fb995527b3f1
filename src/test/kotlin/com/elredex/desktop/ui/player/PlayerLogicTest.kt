/*
 * Unit tests for two player helpers: how SpeedLogic steps, clamps and formats the playback speed,
 * and how ZapHistory remembers the channel that played before the current one.
 */
package com.elredex.desktop.ui.player

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PlayerLogicTest {
    @Test
    fun speedStepsAreClampedAndOffStepSpeedsStartFromDefault() {
        assertEquals(1.25, SpeedLogic.step(1.0, +1))
        // 1.3 is not a step, so stepping starts again from the default, and 1.0 plus one step
        // gives 1.25.
        assertEquals(1.25, SpeedLogic.step(1.3, +1))
        assertEquals(0.5, SpeedLogic.step(0.5, -1))
        assertEquals(2.0, SpeedLogic.step(2.0, +1))
        // 3.0 is clamped to the 2.0 top before it is formatted with two decimals.
        assertEquals("2.00", SpeedLogic.toMpv(3.0))
        assertEquals("2x", SpeedLogic.label(2.0))
    }

    @Test
    fun zapHistoryRemembersThePreviousDifferentChannel() {
        val history = ZapHistory()
        history.onPlayed(1)
        assertNull(history.previousId)
        history.onPlayed(2)
        // Replaying the same id leaves the previous id at 1 and does not set it to 2.
        history.onPlayed(2)
        assertEquals(1L, history.previousId)
        history.onPlayed(3)
        assertEquals(2L, history.previousId)
    }
}
