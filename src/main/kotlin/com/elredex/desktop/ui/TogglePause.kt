package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer

/**
 * One action button: calls [MpvPlayer.togglePause] when invoked.
 */
internal class TogglePause(private val player: MpvPlayer) : () -> Unit {
    /**
     * Being a () -> Unit, an instance works directly as a click handler.
     */
    override fun invoke() = player.togglePause()
}
