/*
 * Builds a scrolling screen with three parts: the storage used, the download list and the list of
 * live recordings. The download items come from a DownloadManager flow. The recorder's version and
 * active flows cause recompositions and new listings of recording files. Each row calls back into
 * the manager or recorder to change state, and playback is handed to the caller through
 * onPlayFile. Sections appear in a fixed order, each with a header and either an empty state or
 * its rows.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.SectionHeader
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.DownloadState
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.HlsFailure
import com.elredex.desktop.app.LiveRecorder
import java.io.File

/**
 * Thresholds are binary (1 shl 30 = 1073741824, 1 shl 20 = 1048576), so 1572864 bytes gives "1.5
 * MB". Below 1 MB the integer division truncates, so 1023 bytes shows "0 KB". format uses the
 * default locale, so the decimal separator may be a comma.
 */
private fun sizeText(bytes: Long) = when {
    // Gigabytes get two decimals: 3221225472 bytes, which is 3 × 1073741824, formats as "3.00 GB".
    bytes >= (1 shl 30) -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
    bytes >= (1 shl 20) -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "${bytes / 1024} KB"
}

/**
 * The screen only reads state and forwards clicks. Downloads, recordings and folders are changed
 * through the downloads and recorder objects, never locally.
 */
@Composable
fun DownloadsScreen(
    graph: AppGraph,
    downloads: DownloadManager,
    recorder: LiveRecorder,
    texts: Texts,
    onPlayFile: (title: String, file: File) -> Unit,
) {
    // collectAsState subscribes to each flow, so a new emission from any of the three recomposes
    // the screen.
    val items by downloads.items.collectAsState()
    val version by recorder.version.collectAsState()
    // The active value is the file currently being recorded, or null when nothing is recording. It
    // is passed to every RecordingItem.
    val active by recorder.active.collectAsState()
    // recorder.list() is not observable itself; version changing, or the download items changing,
    // is what triggers a fresh listing.
    val recordings = remember(version, items) { recorder.list() }
    // Recomputed only when items or recordings change, not on every recomposition.
    val used = remember(items, recordings) { downloads.usedBytes() + recorder.usedBytes() }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        // The first list entry is the combined byte count of downloads and recordings, run through
        // sizeText.
        item {
            Text(
                texts.storageUsed(sizeText(used)),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        item { SectionHeader(texts.downloadsSection, Modifier.padding(horizontal = 0.dp)) }
        // The empty state appears only with no downloads. Then the items call below adds no rows,
        // so exactly one of the two shows.
        if (items.isEmpty()) {
            item {
                    EmptyState(
                        texts.noDownloads,
                        "",
                        Modifier.fillMaxWidth(),
                        icon = C0reIcons.download,
                    )
                }
        }
        // Keys must be unique across the whole LazyColumn, because Compose throws on duplicate
        // keys. Stable ids keep each row's state when the list changes.
        items(items, key = { it.id }) { m ->
            DownloadItem(
                m = m,
                texts = texts,
                onPlayFile = onPlayFile,
                downloads = downloads,
            )
        }

        // Modifier.weight(1f) on the header takes the spare width, which pushes the open-folder
        // button to the row's end.
        item {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
            ) {
                SectionHeader(texts.recordingsSection, modifier = Modifier.weight(1f))
                GlassButton(onClick = { recorder.openFolder() }, style = GlassButtonStyle.Secondary) {
                    Text(texts.openFolderAction)
                }
            }
        }
        // This mirrors the download section: either one empty state or the recording rows, never
        // both.
        if (recordings.isEmpty()) {
            item {
                    EmptyState(
                        texts.noRecordings,
                        "",
                        Modifier.fillMaxWidth(),
                        icon = C0reIcons.record,
                    )
                }
        }
        // The absolute path serves as the key, so a recording keeps its row as long as its file
        // path is unchanged.
        items(recordings, key = { it.absolutePath }) { f ->
            RecordingItem(
                f = f,
                texts = texts,
                active = active,
                onPlayFile = onPlayFile,
                recorder = recorder,
            )
        }
    }
}

// One download row: title, kind and state, and the actions that fit the state.
@Composable
private fun DownloadItem(
    m: com.elredex.desktop.app.DownloadItem,
    texts: Texts,
    onPlayFile: (title: String, file: File) -> Unit,
    downloads: DownloadManager,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        Column(Modifier.weight(1f)) {
            Text(m.title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            // Blank parts are dropped before joining, so an empty kindLabel gives just the state
            // text with no leading separator. The line turns to the error color only in the FAILED
            // state.
            Text(
                listOf(m.kindLabel, downloadStateText(m, texts)).filter { it.isNotBlank() }.joinToString("  ·  "),
                style = MaterialTheme.typography.bodySmall,
                color = if (m.state == DownloadState.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The bar reads m.progress as a fraction from 0 to 1, the same value shown as a
            // percentage in downloadStateText.
            if (m.state == DownloadState.DOWNLOADING) {
                LinearProgressIndicator(progress = { m.progress }, modifier = Modifier.fillMaxWidth().padding(top = C0reTheme.spacing.xs))
            }
        }
        // QUEUED and DOWNLOADING both offer pause and PAUSED offers resume. FAILED has no primary
        // button, which leaves only delete.
        when (m.state) {
            // The file is resolved through fileOf when the button is clicked, not when the row is
            // built.
            DownloadState.COMPLETED -> GlassButton({ onPlayFile(m.title, downloads.fileOf(m)) }, style = GlassButtonStyle.Secondary, icon = C0reIcons.play) {
                Text(texts.playAction)
            }
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> GlassButton({ downloads.pause(m.id) }, style = GlassButtonStyle.Secondary, icon = C0reIcons.pause) {
                Text(texts.pauseAction)
            }
            DownloadState.PAUSED -> GlassButton({ downloads.resume(m.id) }, style = GlassButtonStyle.Secondary, icon = C0reIcons.play) {
                Text(texts.resumeAction)
            }
            DownloadState.FAILED -> Unit
        }
        // Delete is shown in every state, including while a download is running.
        GlassButton({ downloads.remove(m.id) }, style = GlassButtonStyle.Ghost, icon = C0reIcons.delete) { Text(texts.deleteAction) }
    }
}

// A typed HLS failure names its cause; otherwise the state, with the size once bytes arrived.
private fun downloadStateText(m: com.elredex.desktop.app.DownloadItem, texts: Texts): String = when {
    // The failure checks come before the state. Any of these three failures therefore replaces the
    // state text, and unsupported is checked only after them.
    m.failure == HlsFailure.LIVE -> texts.downloadLive
    m.failure == HlsFailure.DRM -> texts.downloadDrm
    m.failure == HlsFailure.DISK_FULL -> texts.downloadDiskFull
    m.unsupported -> texts.downloadUnsupported
    else -> when (m.state) {
        DownloadState.QUEUED -> texts.downloadQueued
        // toInt truncates the percentage: progress 0.425 with 1572864 bytes shows "42 %  1.5 MB".
        DownloadState.DOWNLOADING -> "${(m.progress * 100).toInt()} %  ${sizeText(m.bytesDownloaded)}"
        DownloadState.PAUSED -> texts.downloadPaused
        // A completed item shows the downloaded label followed by its final byte count.
        DownloadState.COMPLETED -> "${texts.downloaded}  ${sizeText(m.bytesDownloaded)}"
        DownloadState.FAILED -> texts.downloadFailed
    }
}

// One recording row; the file still being written offers no play or delete until it stops.
@Composable
private fun RecordingItem(
    f: File,
    texts: Texts,
    active: File?,
    onPlayFile: (title: String, file: File) -> Unit,
    recorder: LiveRecorder,
) {
    // File equality compares pathnames, and a null active matches no row, so at most the row with
    // the recording path counts as recording.
    val recording = f == active
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        Column(Modifier.weight(1f)) {
            Text(f.nameWithoutExtension, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            // The size is read from disk on each recomposition of this row. For a file that is
            // still growing, it updates only when the screen recomposes.
            Text(sizeText(f.length()), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Both buttons are left out together for the active file, so the row then shows only its
        // name and size.
        if (!recording) {
            GlassButton({ onPlayFile(f.nameWithoutExtension, f) }, style = GlassButtonStyle.Secondary, icon = C0reIcons.play) {
                Text(texts.playAction)
            }
            GlassButton({ recorder.delete(f) }, style = GlassButtonStyle.Ghost, icon = C0reIcons.delete) { Text(texts.deleteAction) }
        }
    }
}
