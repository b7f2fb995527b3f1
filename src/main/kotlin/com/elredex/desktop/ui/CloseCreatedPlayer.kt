/*
 * Closes the given MpvPlayer; runCatching discards any exception that close throws.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

internal fun closeCreatedPlayer(player: MpvPlayer) {
    runCatching {
        player.close()
    }
}
