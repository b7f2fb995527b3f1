package com.elredex.desktop.ui

/** The shell's top-level destinations. */
enum class Destination {
    /**
     * Declaration order fixes each entry's ordinal and the order of entries.
     */
    LIVE,
    GUIDE,
    MOVIES,
    SERIES,
    SEARCH,
    DOWNLOADS,
    SOURCES,
    SETTINGS,
}
