/*
 * Checks ParentalControl's PIN flow over the secure store: no PIN yet, setting a PIN that is not
 * stored in plain text, counting down wrong tries and locking out. It takes a wall clock and a
 * boot clock as lambdas over local variables, so the test moves time by assigning to them.
 */
package com.elredex.core.datastore

import com.elredex.core.common.time.Clock
import com.elredex.core.datastore.crypto.PinHasher
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ParentalControlTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun wrongPinCountsDownThenLocksOutAndRightPinPasses() = runBlocking {
        var now = 1_000_000L
        var boot = 50L
        val stores = DesktopDataStores(dir)
        val control = ParentalControl(stores.secure, PinHasher(), Clock { now }, BootClock { boot })
        assertEquals(PinCheck.NoPinSet, control.verify("1234"))
        assertEquals(PinCheck.Success, control.setPin("1234"))
        assertFalse(File(dir, "secure.json").readText().contains("1234"))

        // One wrong PIN leaves 4 tries. The right PIN then resets the count, so the next four
        // wrong ones report 4, 3, 2 and 1.
        assertEquals(PinCheck.Wrong(4), control.verify("0000"))
        assertEquals(PinCheck.Success, control.verify("1234"))
        repeat(4) { assertEquals(PinCheck.Wrong(4 - it), control.verify("0000")) }
        val locked = control.verify("0000")
        // The fifth wrong try in a row locks out for five minutes: 1_000_000 + 300_000 = 1_300_000
        // ms on the wall clock.
        assertEquals(PinCheck.LockedOut(now + 5 * 60_000L), locked)
        // Even the right PIN is refused while locked, also when the wall clock is moved ahead.
        now += 10 * 60_000L
        // The reported end follows the wall clock (1_600_000 + 300_000), while release waits until
        // the boot clock has moved five minutes.
        assertEquals(PinCheck.LockedOut(now + 5 * 60_000L), control.verify("1234"))
        boot += 5 * 60_000L
        assertEquals(PinCheck.Success, control.verify("1234"))
    }
}
