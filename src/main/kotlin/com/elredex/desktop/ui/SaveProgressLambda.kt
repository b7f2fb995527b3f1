/*
 * Saves a position and duration, captured at construction, for one playback request through
 * state.playback when invoked.
 */
package com.elredex.desktop.ui

import kotlinx.coroutines.CoroutineScope

// Persists the playback position and duration.
internal class SaveProgressLambda(
    private val state: AppState,
    private val playing: PlaybackRequest,
    private val pos: Long,
    private val dur: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        state.playback.saveProgress(playing, pos, dur)
    }
}
