package com.elredex.core.network.trakt

/** The start of a device login: the user enters [userCode] at [verificationUrl]; the app polls with [deviceCode]. */
data class TraktDeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val expiresInSec: Int,
    /** Seconds to wait between two polls. */
    val intervalSec: Int,
) {
    override fun toString(): String = "TraktDeviceCode(***, $userCode, $verificationUrl, $expiresInSec, $intervalSec)"
}
