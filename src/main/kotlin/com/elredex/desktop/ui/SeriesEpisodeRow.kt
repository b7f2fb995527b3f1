/*
 * Draws one episode card's content as a row: a number badge, a weighted column of title, optional
 * plot and progress strip, then a caller-supplied download slot. The host calls invoke with its
 * ColumnScope. The slot receives an episode progress key and a remembered handler that forwards
 * this episode to the download callback.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.elredex.core.designsystem.component.InfoBadge
import com.elredex.core.designsystem.component.ProgressStrip
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Episode
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress

/**
 * Content of a single episode card: number badge, title, plot, progress and download slot.
 */
internal class SeriesEpisodeRow(
    private val episode: Episode,
    private val downloadSlot: @Composable (String, () -> Unit) -> Unit,
    private val onDownloadEpisode: (Episode) -> Unit,
    private val saved: WatchProgress?,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zero-pads to two digits, so episode 3 shows E03; values of 100 or more print all
                // digits, e.g. E100.
                InfoBadge("E%02d".format(episode.episode))
                // Weight 1f lets the text column take all the width that the badge and download
                // slot leave over.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = episode.title,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The plot line is left out entirely when plot is null, rather than shown
                    // empty.
                    episode.plot?.let { plot ->
                        Text(
                            text = plot,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The strip appears only once playback has moved past position zero; a saved
                    // record at 0 ms shows no bar.
                    if (saved != null && saved.positionMs > 0L) {
                        ProgressStrip(progress = saved.fraction)
                    }
                }
                // Key built from the EPISODE progress type and this episode's id, handed to the
                // download slot.
                val cacheKey = WatchProgress.keyFor(ProgressType.EPISODE, episode.id)
                // Remembering keeps the same handler instance across recompositions until the
                // callback or episode changes.
                val onDownload = remember(onDownloadEpisode, episode) {
                    DownloadEpisodeClick(onDownloadEpisode, episode)
                }
                downloadSlot(cacheKey, onDownload)
            }
        }
    }
}
