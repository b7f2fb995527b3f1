/*
 * Movie version of the resume request: the caller's resume flag goes to playback.forMovie before
 * withLocalFile.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

internal suspend fun AppState.resumeMovieRequest(
    detail: VodItem,
    resume: Boolean,
) = withLocalFile(playback.forMovie(detail, resume))
