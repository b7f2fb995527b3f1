package com.elredex.core.network.trakt

/** The answer to one poll of a device login. */
sealed interface TraktDevicePoll {
    /** The user approved; the token is there. */
    data class Authorized(val token: TraktToken) : TraktDevicePoll

    /** The user has not acted yet: poll again after the interval. */
    data object Pending : TraktDevicePoll

    /** Polled too fast: wait longer before the next poll. */
    data object SlowDown : TraktDevicePoll

    /** The login is over without a token: 404 invalid code, 409 already used, 410 expired, 418 denied. */
    data class Failed(val code: Int) : TraktDevicePoll
}
