/*
 * Supplies a suspend loader that builds a playback request for one episode, with its resume flag,
 * and passes it through state.withLocalFile.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem

private class LocalEpisodeRequest(
    private val state: AppState,
    private val detail: VodItem,
    private val episode: Episode,
    private val resume: Boolean,
) : suspend () -> PlaybackRequest? {
    override suspend fun invoke() = state.withLocalFile(state.playback.forEpisode(detail, episode, resume))
}
