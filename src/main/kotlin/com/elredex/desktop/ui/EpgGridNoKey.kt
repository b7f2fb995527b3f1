package com.elredex.desktop.ui

// Default content type for items(): always null.
private object EpgGridNoKey : (Any?) -> Void? {
    /**
     * Void? has no instances, so null is the only possible result.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}
