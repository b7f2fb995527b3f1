/*
 * Movie counterpart of the local episode request: forMovie with the flag true, then withLocalFile.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

internal suspend fun AppState.localMovieRequest(item: VodItem) =
    withLocalFile(playback.forMovie(item, true))
