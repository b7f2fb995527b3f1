/*
 * Closes the given MpvPlayer and drops any exception; MiniPlayerDisposeEffect launches it on
 * miniCloseScope.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

internal fun closeCurrentPlayer(player: MpvPlayer) {
    runCatching {
        player.close()
    }
}
