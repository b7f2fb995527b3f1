package com.elredex.core.data.profile

/** Outcome of a profile action; [PinRequired] asks the UI for the PIN and a retry. */
sealed interface ProfileResult {
    data object Done : ProfileResult
    data object InvalidName : ProfileResult
    data object DuplicateName : ProfileResult
    data object NotFound : ProfileResult
    data object CannotDeleteDefault : ProfileResult
    data object PinRequired : ProfileResult
    data class WrongPin(val remainingAttempts: Int) : ProfileResult
    data class LockedOut(val untilMs: Long) : ProfileResult
}
