package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem

/// Resolves the episode's stream and enqueues it in the download manager. When
/// the stream can't be resolved or the download can't be started, the message
/// banner reports it.
internal suspend fun startEpisodePlayback(
    state: AppState,
    detail: VodItem,
    episode: Episode,
    s: Texts,
    pendingMessage: MutableState<String>,
) {
    // The third argument is passed as false.
    val request = state.playback.forEpisode(detail, episode, false)
    // The download is only started when a request was resolved, and a null from start also shows
    // the banner.
    if (request == null || state.downloads.start(request, episode.sourceId, s.navSeries) == null) {
        pendingMessage.value = s.playbackUnavailable
    }
}
