package com.elredex.core.datastore

/** How often sources and the TV guide are refreshed in the background; OFF turns it off. */
enum class SyncInterval(val hours: Long) {
    OFF(0),
    H1(1),
    H6(6),
    H12(12),
    H24(24),
}
