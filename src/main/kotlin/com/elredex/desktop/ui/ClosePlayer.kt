/*
 * Closes an mpv player, swallowing any exception close throws.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

/** プレイヤーを閉じる。close の失敗は無視する。 */
internal fun closePlayer(player: MpvPlayer) {
    runCatching { player.close() }
}
