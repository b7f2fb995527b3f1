/*
 * Zero-argument function object forwarding each invocation to the player's cycleSubtitles call.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

internal class CycleSubtitles(private val player: MpvPlayer) : () -> Unit {
    override fun invoke() = player.cycleSubtitles()
}
