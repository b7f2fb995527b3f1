package com.elredex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * When the player window is being minimized, snapshot the playback position
 * and hand it off to the floating mini-player PiP (if the user enabled
 * auto-enter), then close the player. Live streams are handed off without a
 * position. Without auto-enter, the stream is paused on minimize (unless
 * background playback is enabled).
 */
@Composable
internal fun PlayerMinimizeCollector(state: AppState, minimized: Flow<Boolean>) {
    LaunchedEffect(minimized) {
        minimized.collect { isMinimized ->
            val current = state.playing
            // Restore events and minimizing with nothing playing are ignored.
            if (!isMinimized || current == null) return@collect
            val settings = state.graph.preferences.playerSettings.first()
            val player = state.playbackController.player
            if (!settings.autoEnterPip) {
                if (!settings.backgroundPlayback) {
                    player?.setProperty("pause", "yes")
                }
                return@collect
            }
            // Seconds to milliseconds, e.g. 12.5 s becomes 12500; an unreadable position falls
            // back to 0.
            val positionMs = readTimePos(player)?.times(1000)?.toLong() ?: 0L
            val live = current.isLive
            state.miniPlayer = current.copy(
                startPositionMs = if (live) 0L else positionMs,
            )
            // The mini-player copy was built from the request read before closing.
            state.closePlayer()
        }
    }
}
