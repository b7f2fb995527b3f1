package com.elredex.core.data

/**
 * Ids of the core strings. [names] maps each id to "string/<name>", the entry of that name in
 * c0re-strings/com.elredex.core.data/values[-de]/strings.xml.
 */
object R {
    /** Sync failures ([com.elredex.core.data.sync.SyncStatus.Failed]); the `_detail` ones take the detail as %1$s. */
    @Suppress("ClassName")
    object string {
        const val sync_error_network = 0x7f010001
        const val sync_error_auth = 0x7f010002
        const val sync_error_not_found = 0x7f010003
        const val sync_error_http = 0x7f010004
        const val sync_error_parse = 0x7f010005
        const val sync_error_empty = 0x7f010006
        const val sync_error_unknown = 0x7f010007
    }

    val names: Map<Int, String> = mapOf(
        string.sync_error_network to "string/sync_error_network",
        string.sync_error_auth to "string/sync_error_auth",
        string.sync_error_not_found to "string/sync_error_not_found",
        string.sync_error_http to "string/sync_error_http",
        string.sync_error_parse to "string/sync_error_parse",
        string.sync_error_empty to "string/sync_error_empty",
        string.sync_error_unknown to "string/sync_error_unknown",
    )
}
