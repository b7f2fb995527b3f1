/*
 * Builds one Trakt playback event from a progress target, an action and a percentage, and hands it
 * to the scrobbler.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.PlaybackAction
import com.elredex.core.model.PlaybackEvent

internal class ScrobbleReport(
    private val state: AppState,
    private val target: ProgressTarget,
    private val action: PlaybackAction,
    private val percent: Double,
) {
    suspend operator fun invoke() {
        // Any exception from sending the event is caught and discarded, so it does not reach the
        // caller.
        runCatching {
            state.graph.traktScrobbler.onPlaybackEvent(
                PlaybackEvent(
                    type = target.type,
                    itemId = target.itemId,
                    action = action,
                    percent = percent,
                ),
            )
        }
    }
}
