package com.elredex.desktop.ui

/** Persists the watch progress ([pos] of [dur]) for the item being played. */
internal suspend fun saveWatchProgress(state: AppState, playing: PlaybackRequest, pos: Long, dur: Long) {
    // Position and duration are passed through unchanged, with no clamping here.
    state.playback.saveProgress(playing, pos, dur)
}
