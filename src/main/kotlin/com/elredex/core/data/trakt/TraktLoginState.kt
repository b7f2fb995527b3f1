package com.elredex.core.data.trakt

/** The steps of a Trakt device login as [TraktRepository.login] emits them. */
sealed interface TraktLoginState {
    data object Idle : TraktLoginState

    /** The user is to enter [userCode] at [verificationUrl]; the app polls meanwhile. */
    data class AwaitingUser(val userCode: String, val verificationUrl: String) : TraktLoginState

    /** The token is stored; the flow ends here. */
    data object Connected : TraktLoginState

    /** The login ended without a token; [message] says why. */
    data class Failed(val message: String) : TraktLoginState
}
