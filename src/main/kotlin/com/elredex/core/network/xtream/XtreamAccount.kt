package com.elredex.core.network.xtream

/** The `user_info` of a login answer. */
data class XtreamAccount(
    /** `auth == 1`: the server accepted the account. */
    val authenticated: Boolean,
    /** e.g. "Active", "Expired", "Banned". */
    val status: String?,
    /** `exp_date` in epoch ms; null when the account never expires. */
    val expiresAtMs: Long?,
    val maxConnections: Int?,
)
