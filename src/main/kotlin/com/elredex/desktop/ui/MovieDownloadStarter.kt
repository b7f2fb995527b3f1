/*
 * Starts a movie download from a suspend callback, and posts a message when it cannot start.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState

import com.elredex.core.model.VodItem

import kotlinx.coroutines.CoroutineScope

private class MovieDownloadStarter(
    private val state: AppState,
    private val detail: VodItem,
    private val texts: Texts,
    private val pendingMessage: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = state.playback.forMovie(detail, false)
        // A null request and a null result from downloads.start both count as failure, and either
        // one sets texts.playbackUnavailable in pendingMessage; on success nothing is posted.
        if (request == null || state.downloads.start(request, detail.sourceId, texts.navMovies) == null) {
            pendingMessage.value = texts.playbackUnavailable
        }
    }
}
