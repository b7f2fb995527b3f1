/*
 * Handles one subtitle download, setting the busy flag and status text before and after it and
 * passing the downloaded file's path to the player only on success.
 */
package com.elredex.desktop.ui.player

import androidx.compose.runtime.MutableState
import com.elredex.core.common.AppResult
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.Texts

// Downloads the chosen subtitle and loads it into the player.
internal suspend fun fetchSubtitle(
    texts: Texts, provider: SubtitleSearchProvider, result: SubtitleResult, player: MpvPlayer,
    busy: MutableState<Boolean>, status: MutableState<String?>,
) {
    busy.value = true
    status.value = texts.pmSubsLoading
    // An Error leaves the player untouched and only replaces the loading text with the failure
    // text.
    when (val f = provider.fetch(result)) {
        is AppResult.Success -> { player.addSubtitleFile(f.data.path); status.value = texts.pmSubsLoaded }
        is AppResult.Error -> status.value = texts.pmSubsFailed
    }
    busy.value = false
}
