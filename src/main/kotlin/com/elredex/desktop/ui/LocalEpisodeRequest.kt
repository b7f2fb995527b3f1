/*
 * Calls playback.forEpisode with the flag fixed to true and wraps the result in withLocalFile.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem

internal suspend fun AppState.localEpisodeRequest(series: VodItem, episode: Episode) =
    withLocalFile(playback.forEpisode(series, episode, true))
