package com.elredex.desktop.ui.player

/**
 * Merkt sich den vorigen Sender. Jeder tatsaechlich gestartete Kanal wird
 * ueber [onPlayed] gemeldet; ein erneuter Start desselben Kanals aendert nichts.
 */
class ZapHistory {
    var previousId: Long? = null
        private set
    private var currentId: Long? = null

    fun onPlayed(id: Long) {
        // Restarting the same channel is ignored, so previousId never equals the current channel.
        if (id != currentId) {
            previousId = currentId
            currentId = id
        }
    }
}
