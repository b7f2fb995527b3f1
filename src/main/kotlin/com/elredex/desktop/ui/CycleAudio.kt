/*
 * Zero-argument function object forwarding each invocation to the player's cycleAudio call.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

internal class CycleAudio(private val player: MpvPlayer) : () -> Unit {
    override fun invoke() = player.cycleAudio()
}
