package com.elredex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.elredex.core.model.PlaybackAction

/**
 * Appelé à la fermeture du lecteur : garantit une dernière info de progression et un
 * `stop` de scrobble, puis libère le lecteur et clôt la session.
 */
internal class PlayerScreenOnDispose(
    private val controller: PlaybackController,
    private val onProgress: (positionMs: Long, durationMs: Long) -> Unit,
    private val request: PlaybackRequest,
    private val onScrobble: (action: PlaybackAction, percent: Int) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // With no player or state nothing is reported, but the player is still released and the
        // session ended.
        controller.player?.state?.value?.let { state ->
            if (state.durationSec > 0) {
                // Seconds become milliseconds, truncated: 12.5 s gives 12500. Skipped while
                // duration is zero or unknown.
                onProgress((state.positionSec * 1000).toLong(), (state.durationSec * 1000).toLong())
            }
            // Un média a été chargé et la progression est suivie : on clôt le scrobble.
            if (request.progress != null && state.loaded) {
                onScrobble(PlaybackAction.STOP, scrobblePercent(state.positionSec, state.durationSec))
            }
        }
        controller.release()
        controller.endSession()
    }
}
