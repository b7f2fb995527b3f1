/*
 * Builds a PlaybackEvent from the target's type and item id plus the given action and percent, and
 * sends it in a new coroutine on the caller's scope.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.PlaybackAction
import com.elredex.core.model.PlaybackEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Send one Trakt playback event. Best-effort: failures are ignored. */
internal fun CoroutineScope.reportPlaybackEvent(
    state: AppState,
    target: ProgressTarget,
    action: PlaybackAction,
    percent: Double,
) {
    // The caller returns at once without waiting for the send to finish.
    launch {
        runCatching {
            state.graph.traktScrobbler.onPlaybackEvent(
                PlaybackEvent(target.type, target.itemId, action, percent),
            )
        }
    }
}
