package com.elredex.core.datastore

/** Outcome of checking a parental PIN. */
sealed interface PinCheck {
    data object Success : PinCheck

    /** No PIN is set; callers treat this as passing. */
    data object NoPinSet : PinCheck

    data class Wrong(val remainingAttempts: Int) : PinCheck

    /** Too many wrong tries; no PIN is accepted before [untilMs] (epoch ms). */
    data class LockedOut(val untilMs: Long) : PinCheck
}
