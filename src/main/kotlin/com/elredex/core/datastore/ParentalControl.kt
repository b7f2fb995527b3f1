package com.elredex.core.datastore

import com.elredex.core.common.time.Clock
import com.elredex.core.datastore.crypto.PinHasher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The parental PIN (4 to 8 digits). Only a salted hash is kept in the secure [store]. After
 * [MAX_ATTEMPTS] wrong tries in a row no PIN is accepted for [LOCK_MS]; the lock is timed on the
 * [bootClock], so moving the wall clock does not end it early, and falls back to the wall
 * [clock] after a restart of the machine.
 */
class ParentalControl(
    private val store: KeyValueStore,
    private val hasher: PinHasher,
    private val clock: Clock,
    private val bootClock: BootClock,
) {
    private val mutex = Mutex()

    fun isPinSet(): Flow<Boolean> = store.data.map { it[KEY_HASH] != null }.distinctUntilChanged()

    /** Sets the first PIN. With a PIN already set nothing changes and the answer is Wrong. */
    suspend fun setPin(newPin: String): PinCheck = locked {
        if (store[KEY_HASH] != null) return@locked PinCheck.Wrong(remaining())
        store.edit { put(KEY_HASH, hasher.hash(validated(newPin))) }
        PinCheck.Success
    }

    /** Replaces the PIN once [currentPin] passes the check. */
    suspend fun changePin(currentPin: String, newPin: String): PinCheck = locked {
        val hash = validated(newPin).let(hasher::hash)
        check(currentPin).also { if (it.passed) store.edit { put(KEY_HASH, hash) } }
    }

    /** Removes the PIN once [currentPin] passes the check. */
    suspend fun removePin(currentPin: String): PinCheck = locked {
        check(currentPin).also { if (it.passed) store.edit { remove(KEY_HASH) } }
    }

    suspend fun verify(pin: String): PinCheck = locked { check(pin) }

    /** True when [pin] may lift the lock of locked categories for this session. */
    suspend fun unlockLockedContent(pin: String): Boolean = verify(pin).passed

    private val PinCheck.passed get() = this == PinCheck.Success || this == PinCheck.NoPinSet

    private suspend fun <T> locked(block: () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    private fun validated(pin: String): CharArray {
        require(pin.length in 4..8 && pin.all { it in '0'..'9' }) { "The PIN must have 4 to 8 digits" }
        return pin.toCharArray()
    }

    private fun remaining(): Int = MAX_ATTEMPTS - (store[KEY_FAILURES]?.toInt() ?: 0)

    private fun check(pin: String): PinCheck {
        val hash = store[KEY_HASH] ?: return PinCheck.NoPinSet
        lockedUntil()?.let { return PinCheck.LockedOut(it) }
        if (hasher.verify(pin.toCharArray(), hash)) {
            store.edit { remove(KEY_FAILURES); remove(KEY_LOCK_WALL); remove(KEY_LOCK_BOOT) }
            return PinCheck.Success
        }
        val failures = (store[KEY_FAILURES]?.toInt() ?: 0) + 1
        if (failures < MAX_ATTEMPTS) {
            store.edit { put(KEY_FAILURES, failures.toString()) }
            return PinCheck.Wrong(MAX_ATTEMPTS - failures)
        }
        val until = clock.nowMs() + LOCK_MS
        store.edit {
            remove(KEY_FAILURES)
            put(KEY_LOCK_WALL, until.toString())
            put(KEY_LOCK_BOOT, bootClock.elapsedMs().toString())
        }
        return PinCheck.LockedOut(until)
    }

    /** End of a running lock in wall time, or null when none runs. */
    private fun lockedUntil(): Long? {
        val wallUntil = store[KEY_LOCK_WALL]?.toLong() ?: return null
        val atBoot = store[KEY_LOCK_BOOT]?.toLong() ?: 0L
        val bootNow = bootClock.elapsedMs()
        val now = clock.nowMs()
        // A boot time below the stored one means the machine restarted: then only the wall time counts.
        val left = if (bootNow >= atBoot) LOCK_MS - (bootNow - atBoot) else wallUntil - now
        return if (left > 0) now + left else null
    }

    internal companion object {
        const val MAX_ATTEMPTS = 5
        const val LOCK_MS = 5 * 60_000L
        const val KEY_HASH = "parental.pinHash"
        const val KEY_FAILURES = "parental.failedAttempts"
        const val KEY_LOCK_WALL = "parental.lockedUntil"
        const val KEY_LOCK_BOOT = "parental.lockedAtBoot"
    }
}
