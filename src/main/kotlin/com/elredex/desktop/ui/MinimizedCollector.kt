/*
 * Handles window-minimized flags: when one is true while something plays, it moves the current
 * request into the mini player and closes the player, or it pauses mpv unless background playback
 * is allowed.
 */
package com.elredex.desktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

// Window minimized -> mini player (autoEnterPip), otherwise pause unless backgroundPlayback.
internal class MinimizedCollector(private val state: AppState) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val current = state.playing
        if (!value || current == null) return

        val settings = state.graph.preferences.playerSettings.first()
        val mpv = state.playbackController.player
        if (settings.autoEnterPip) {
            val pos = withContext(Dispatchers.IO) {
                mpv?.getProperty("time-pos")?.toDoubleOrNull()
            }
            // Live streams restart at 0; otherwise time-pos seconds become milliseconds, so 12.5
            // gives 12500 and a missing position gives 0.
            state.miniPlayer = current.copy(startPositionMs = if (current.isLive) 0 else ((pos ?: 0.0) * 1000).toLong())
            state.closePlayer()
        } else if (!settings.backgroundPlayback) {
            mpv?.setProperty("pause", "yes")
        }
    }
}
