/*
 * Movie download with the same shape as the episode one, but labelled with texts.navMovies.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState

import com.elredex.core.model.VodItem

internal suspend fun AppState.startMovieDownload(
    detail: VodItem,
    texts: Texts,
    pendingMessage: MutableState<String?>,
) {
    val request = playback.forMovie(detail, false)
    // Failure in either step sets playbackUnavailable, and short-circuiting skips downloads.start
    // when the request is null.
    if (request == null || downloads.start(request, detail.sourceId, texts.navMovies) == null) {
        pendingMessage.value = texts.playbackUnavailable
    }
}
