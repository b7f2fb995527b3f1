package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

/**
 * Process-scoped handle to the mini player's current [MpvPlayer]. The mini
 * composition publishes its player here and clears it again on dispose, but
 * only while it is still the published one.
 */
object MiniPlayerProbe {
    /**
     * Volatile so a clear made in dispose is visible to other threads.
     */
    @Volatile
    var player: MpvPlayer? = null
}
