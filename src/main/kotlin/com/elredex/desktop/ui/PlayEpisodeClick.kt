/*
 * Binds an episode to a play callback; invoking passes true only when saved progress exists and
 * isn't completed.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode
import com.elredex.core.model.WatchProgress

private class PlayEpisodeClick(
    private val onPlayEpisode: (Episode, Boolean) -> Unit,
    private val episode: Episode,
    private val saved: WatchProgress?,
) : () -> Unit {
    override fun invoke() {
        onPlayEpisode(episode, saved != null && !saved.isCompleted)
    }
}
