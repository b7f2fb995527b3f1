/*
 * Shows download and live-recording controls whose look follows the observed state of a
 * DownloadManager and a LiveRecorder. DownloadButton looks up the item for contentKey and picks a
 * label and click action from its state. RecordButton shows a start button or, while a recording
 * runs, a stop button with a clock that ticks each second. Clicks call back into the manager or
 * recorder, and the buttons change only after that state changes.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.model.DownloadState
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.LiveRecorder
import com.elredex.desktop.mpv.MpvPlayer

/**
 * Downloadknop: startknop → voortgang (%) → afgerond, als GlassButton.
 */
@Composable
fun DownloadButton(downloads: DownloadManager, contentKey: String, texts: Texts, onStart: () -> Unit) {
    val items by downloads.items.collectAsState()
    // Only the first item with this key counts; any later item with the same key is ignored.
    val existing = items.firstOrNull { it.contentKey == contentKey }

    when {
        // A failed download that was not flagged unsupported shows the start button again, so
        // onStart acts as a retry.
        existing == null || (existing.state == DownloadState.FAILED && !existing.unsupported) -> {
            GlassButton(
                onClick = onStart,
                style = GlassButtonStyle.Secondary,
                icon = C0reIcons.download,
            ) {
                Text(texts.downloadAction)
            }
        }
        existing.state == DownloadState.COMPLETED -> GlassButton(
            {}, style = GlassButtonStyle.Secondary, icon = C0reIcons.check,
        ) { Text(texts.downloaded) }
        // Niet-ondersteunde download: vooraf geweigerd in plaats van gestart.
        existing.unsupported -> GlassButton(
            {}, style = GlassButtonStyle.Secondary,
        ) { Text(texts.downloadUnsupported) }
        // Progress is a fraction and toInt truncates, so 0.437 shows as 43 %.
        existing.state == DownloadState.PAUSED -> GlassButton(
            { downloads.resume(existing.id) }, style = GlassButtonStyle.Secondary,
        ) { Text("${texts.resumeAction} (${(existing.progress * 100).toInt()} %)") }
        else -> GlassButton(
            { downloads.pause(existing.id) }, style = GlassButtonStyle.Secondary,
        ) {
            // Native spinner met het voortgangspercentage ernaast.
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
            )
            // Any other state, such as a running download, shows the spinner, and a click pauses
            // it.
            Text("${(existing.progress * 100).toInt()} %")
        }
    }
}

/** Opnameknop voor een live-kanaal; tijdens de opname staat de duur in de knop. */
@Composable
fun RecordButton(recorder: LiveRecorder, player: MpvPlayer, channelName: String, texts: Texts) {
    val active by recorder.active.collectAsState()
    val startedAt by recorder.startedAt.collectAsState()
    // Lokale ticker-state: alleen dit kleine component recomponeert per seconde
    // zolang er een opname loopt.
    val tick = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(System.currentTimeMillis()) }
    // Keyed on active, so a new or ended recording restarts the effect, and the loop stops once
    // active is null.
    androidx.compose.runtime.LaunchedEffect(active) {
        while (active != null) {
            tick.value = System.currentTimeMillis()
            kotlinx.coroutines.delay(1_000)
        }
    }
    // Copying to a local val lets Kotlin smart-cast it to non-null, which the delegated property
    // does not allow.
    val recording = active
    if (recording == null) {
        GlassButton(
            onClick = { recorder.start(player, channelName) },
            style = GlassButtonStyle.Secondary,
            icon = C0reIcons.record,
        ) { Text(texts.recordAction) }
    } else {
        // Clamped at zero so a startedAt later than the last tick shows 00:00:00 rather than a
        // negative time.
        val elapsed = ((tick.value - startedAt) / 1000).coerceAtLeast(0)
        // For example, 3725 s gives 01:02:05. Hours are not wrapped.
        val duration = "%02d:%02d:%02d".format(elapsed / 3600, (elapsed / 60) % 60, elapsed % 60)
        GlassButton({ recorder.stop(player) }, icon = C0reIcons.record) {
            Text(texts.recordStop)
            Text("  $duration", style = androidx.compose.material3.MaterialTheme.typography.labelMedium)
        }
    }
}
