/*
 * Same as the local episode request, except the caller's resume flag replaces the fixed true, so
 * false is possible.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem

internal suspend fun AppState.resumeEpisodeRequest(
    detail: VodItem,
    episode: Episode,
    resume: Boolean,
) = withLocalFile(playback.forEpisode(detail, episode, resume))
