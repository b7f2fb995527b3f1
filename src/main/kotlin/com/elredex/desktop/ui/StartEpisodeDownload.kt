/*
 * Starts an episode download from a request built with the flag set to false, reporting failure
 * through pendingMessage.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState

import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem

internal suspend fun AppState.startEpisodeDownload(
    detail: VodItem,
    episode: Episode,
    texts: Texts,
    pendingMessage: MutableState<String?>,
) {
    val request = playback.forEpisode(detail, episode, false)
    // A null request or a null start result sets the unavailable message, while success leaves any
    // earlier message in place.
    if (request == null || downloads.start(request, episode.sourceId, texts.navSeries) == null) {
        pendingMessage.value = texts.playbackUnavailable
    }
}
