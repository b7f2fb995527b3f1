package com.elredex.core.data.sync

import com.elredex.core.data.R

/** Why a sync failed; each kind has its message in the core strings. */
enum class SyncErrorKind(private val res: Int, val usesDetail: Boolean) {
    NETWORK(R.string.sync_error_network, true),
    /** Wrong or missing credentials (HTTP 401/403, refused login). */
    AUTH(R.string.sync_error_auth, false),
    NOT_FOUND(R.string.sync_error_not_found, false),
    HTTP(R.string.sync_error_http, true),
    PARSE(R.string.sync_error_parse, true),
    /** The source gave no channels, movies or series. */
    EMPTY(R.string.sync_error_empty, false),
    UNKNOWN(R.string.sync_error_unknown, true);

    /** The id of the message in com.elredex.core.data.R; with [usesDetail] it takes the detail as %1$s. */
    fun messageRes(): Int = res
}
