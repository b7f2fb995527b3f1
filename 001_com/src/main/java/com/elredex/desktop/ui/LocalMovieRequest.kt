/*
 * Supplies a suspend loader that builds a movie playback request, with its resume flag, and passes
 * it through state.withLocalFile.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

private class LocalMovieRequest(
    private val state: AppState,
    private val detail: VodItem,
    private val resume: Boolean,
) : suspend () -> PlaybackRequest? {
    override suspend fun invoke() = state.withLocalFile(state.playback.forMovie(detail, resume))
}
