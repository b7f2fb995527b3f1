package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.elredex.core.data.sync.SyncPhase
import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AndroidStrings
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
private fun Field(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    secret: Boolean = false,
    supporting: String? = null,
    onChange: (String) -> Unit,
) {
    GlassTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = label,
        secret = secret,
        supportingText = supporting,
    )
}

@Composable
private fun SyncStatusBanner(status: SyncStatus, sources: List<SourceConfig>, texts: Texts, strings: AndroidStrings) {
    // Resolves a source id to its display name; rebuilt only when the source list changes.
    val nameOf: (Long) -> String = remember(sources) {
        { id: Long -> sources.firstOrNull { s -> s.id == id }?.name ?: "#$id" }
    }
    when (status) {
        SyncStatus.Idle -> Unit
        is SyncStatus.Running -> {
            Column {
                // The count is appended only once items are processed, e.g. 42 gives " (42)" and 0
                // gives nothing.
                val n = status.processed
                Text(
                    texts.syncRunning(status.sourceName, status.phase.label(texts)) + if (n > 0) " ($n)" else "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The bar is indeterminate because no fraction is passed; progress appears only as
                // the count in the text.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = C0reTheme.spacing.xs))
            }
        }
        is SyncStatus.Finished -> Text(
            nameOf(status.sourceId) + ": " +
                texts.syncDone(status.report.channels, status.report.movies, status.report.series, status.report.programs),
            color = MaterialTheme.colorScheme.primary,
        )
        is SyncStatus.Failed -> Text(
            nameOf(status.sourceId) + ": " + with(status.kind) {
                if (usesDetail) {
                    // A null detail becomes an empty string, so the message format always gets its
                    // argument.
                    strings.get(messageRes(), status.detail.orEmpty())
                } else {
                    strings.get(messageRes())
                }
            },
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * The exhaustive when means any new phase must be given a label here.
 */
private fun SyncPhase.label(t: Texts): String = when (this) {
    SyncPhase.CONNECTING -> t.phaseConnecting
    SyncPhase.CHANNELS -> t.phaseChannels
    SyncPhase.MOVIES -> t.phaseMovies
    SyncPhase.SERIES -> t.phaseSeries
    SyncPhase.EPG -> t.phaseEpg
    SyncPhase.CLEANUP -> t.phaseCleanup
}

fun SourceType.label(): String = when (this) {
    SourceType.PLEX -> "Plex"
    SourceType.M3U -> "M3U"
    SourceType.XTREAM -> "Xtream"
    SourceType.JELLYFIN -> "Jellyfin"
    SourceType.EMBY -> "Emby"
    SourceType.STREMIO -> "Stremio"
}

private fun chooseFile(): File? {
    val dlg = FileDialog(null as Frame?, "M3U", FileDialog.LOAD)
    // Matching is case-insensitive, so "LIST.M3U" passes. Some native dialogs ignore this filter,
    // so callers can still receive other file types.
    dlg.filenameFilter = FilenameFilter { _, name ->
        val n = name.lowercase()
        n.endsWith(".m3u") || n.endsWith(".m3u8") || n.endsWith(".txt") || n.endsWith(".gz")
    }
    // A LOAD dialog is modal, so this call blocks until the user picks a file or cancels.
    dlg.isVisible = true
    // files is empty when the dialog is cancelled, so cancelling yields null rather than throwing.
    return dlg.files.firstOrNull()
}

// ---- Date/time -----------------------------------------------------
private fun dateTime(ms: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
