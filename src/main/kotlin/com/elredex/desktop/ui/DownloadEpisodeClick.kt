/*
 * Binds one episode to a download callback, giving a no-argument function that forwards that
 * episode.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode

/**
 * Per-row download callback.
 */
internal class DownloadEpisodeClick(
    private val onDownloadEpisode: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        onDownloadEpisode(episode)
    }
}
