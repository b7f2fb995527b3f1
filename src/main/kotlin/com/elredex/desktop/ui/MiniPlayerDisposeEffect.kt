package com.elredex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.elredex.desktop.mpv.MpvPlayer

import kotlinx.coroutines.launch

internal class MiniPlayerDisposeEffect(
    private val player: MpvPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the published player if it is still this composition's one.
        if (MiniPlayerProbe.player === player) MiniPlayerProbe.player = null
        // Closing is launched on miniCloseScope, so dispose returns without waiting for it.
        player?.let { miniCloseScope.launch { closeCurrentPlayer(it) } }
    }
}
