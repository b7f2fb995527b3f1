/*
 * Renders one episode entry in a lazy list. It looks up the episode by index and finds its saved
 * watch progress in the shared progress map. It then wraps a SeriesEpisodeRow in a full-width
 * clickable GlassCard. Clicking plays the episode with that progress, and download actions go
 * through the supplied slot and callback.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Episode
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress

internal class SeriesEpisodesItemContent(
    private val items: List<Episode>,
    private val onPlayEpisode: (Episode, WatchProgress?) -> Unit,
    private val progress: State<Map<String, WatchProgress>>,
    private val downloadSlot: @Composable (String, () -> Unit) -> Unit,
    private val onDownloadEpisode: (Episode) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Reading progress.value here makes this item recompose on progress updates. A missing key
        // yields null, which means no saved progress.
        val saved = progress.value[WatchProgress.keyFor(ProgressType.EPISODE, episode.id)]
        // saved is a remember key, so a progress change rebuilds the play callback with the new
        // value.
        val onClick = remember(onPlayEpisode, episode, saved) { { onPlayEpisode(episode, saved) } }
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(C0reTheme.spacing.m),
        ) { SeriesEpisodeRow(episode, downloadSlot, onDownloadEpisode, saved)(this) }
    }
}
