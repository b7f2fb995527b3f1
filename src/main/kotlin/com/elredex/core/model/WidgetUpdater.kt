package com.elredex.core.model

/** Refreshes home-screen widgets when the data they show changes. */
interface WidgetUpdater {
    /** The desktop has no widgets. */
    object None : WidgetUpdater
}
