/*
 * Shows live playback statistics for an mpv player as a small glass panel. Once a second it reads
 * engine properties off the UI thread into a PlayerStats snapshot, held as Compose state. Each
 * recomposition turns that snapshot into label/value rows through PlayerStatsFormat. Both the
 * state and the polling loop are keyed on the player, so swapping players resets the values and
 * restarts the loop.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.glass.GlassSurface
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.RenderMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Refresh interval for the overlay. */
private const val STATS_INTERVAL_MS = 1_000L

/** Reads one raw snapshot; missing or unparsable properties stay null. */
private fun MpvPlayer.stats(): PlayerStats = PlayerStats(
    codec = (getProperty("video-codec")?.takeIf { it.isNotBlank() } ?: getProperty("video-format")),
    width = getProperty("video-params/w")?.toIntOrNull(),
    height = getProperty("video-params/h")?.toIntOrNull(),
    fps = (getProperty("estimated-vf-fps") ?: getProperty("container-fps"))?.toDoubleOrNull(),
    videoBitrateBps = getProperty("video-bitrate")?.toDoubleOrNull(),
    audioBitrateBps = getProperty("audio-bitrate")?.toDoubleOrNull(),
    hwdec = getProperty("hwdec-current"),
    bufferSec = getProperty("demuxer-cache-duration")?.toDoubleOrNull(),
    droppedDecoder = getProperty("decoder-frame-drop-count")?.toLongOrNull(),
    droppedOutput = getProperty("frame-drop-count")?.toLongOrNull(),
)

/** Stats readout over the player. Polls the engine once a second, formatted with
 *  [PlayerStatsFormat]. [mode] is shown as the render mode row. */
@Composable
fun PlayerStatsOverlay(
    player: MpvPlayer,
    mode: RenderMode,
    texts: Texts,
    modifier: Modifier = Modifier,
) {
    // Keyed on player so that a new player starts from a default PlayerStats rather than showing
    // the previous player's numbers until the first read finishes.
    var stats by remember(player) { mutableStateOf(PlayerStats()) }
    // The loop restarts when player changes and is cancelled when the overlay leaves composition;
    // it has no other exit.
    LaunchedEffect(player) {
        while (true) {
            // Property reads run off the UI dispatcher.
            stats = withContext(Dispatchers.IO) { player.stats() }
            // The delay comes after the read, so the first snapshot appears at once. The real
            // period is one second plus the time the read takes.
            delay(STATS_INTERVAL_MS)
        }
    }

    // Example: a video bitrate alone gives just its formatted text, with no " + ". If both parts
    // are null, the empty join becomes null, so the row shows a dash.
    val bitrate = listOfNotNull(
        PlayerStatsFormat.bitrate(stats.videoBitrateBps),
        PlayerStatsFormat.bitrate(stats.audioBitrateBps),
    ).joinToString(" + ").ifEmpty { null }

    // List order is display order. The codec is shown raw, and the render row uses the enum name,
    // which is never null.
    val rows = listOf(
        texts.statsCodec to stats.codec,
        texts.statsResolution to PlayerStatsFormat.resolution(stats.width, stats.height),
        texts.statsFps to PlayerStatsFormat.fps(stats.fps),
        texts.statsBitrate to bitrate,
        texts.statsHwdec to PlayerStatsFormat.hwdec(stats.hwdec),
        texts.statsBuffer to PlayerStatsFormat.buffer(stats.bufferSec),
        texts.statsDrops to PlayerStatsFormat.drops(stats.droppedDecoder, stats.droppedOutput),
        texts.statsRender to mode.name,
    )

    // The padding on the caller's modifier sits outside the surface, keeping the panel off the
    // edges of the area it is placed in.
    GlassSurface(
        null,
        modifier = modifier.padding(C0reTheme.spacing.l),
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(Modifier.padding(C0reTheme.spacing.m), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = texts.statsTitle,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            for ((label, value) in rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A null value is drawn as an en dash, so every row stays visible and the
                    // layout does not jump between polls.
                    Text(
                        text = value ?: "–",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
