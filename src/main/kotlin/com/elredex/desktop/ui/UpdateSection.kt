/*
 * Renders the update settings section from a DesktopUpdater, recomposing whenever the updater's
 * state or auto-check flag changes. The current UpdateState picks which messages and buttons
 * appear. Those buttons send actions back to the updater: check, download-and-install, and
 * restart. Hints below the state area depend on the updater's signedRepo flag and on whether its
 * packageKind has an asset name.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.app.UpdateState

@Composable
fun UpdateSection(updater: DesktopUpdater, texts: Texts) {
    // Each value the updater emits on these flows triggers a recomposition, so the section always
    // reflects the latest update phase and toggle value.
    val state by updater.state.collectAsState()
    val autoCheck by updater.autoCheck.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("${texts.updCurrent}: ${updater.currentVersion}")

        // Keyed on updater, the callback is kept across recompositions and rebuilt only when a
        // different updater instance is passed in.
        val onAutoCheckChange = remember(updater) { { checked: Boolean -> updater.setAutoCheck(checked) } }
        GlassToggleRow(
            texts.updAuto,
            autoCheck,
            onAutoCheckChange,
        )

        // Disabled while a check is running so it can't be started twice.
        val onCheck = remember(updater) { { updater.check() } }
        GlassButton(
            onClick = onCheck,
            style = GlassButtonStyle.Secondary,
            enabled = state !is UpdateState.Checking,
        ) { Text(texts.updCheck) }

        // Binding the state to s lets each branch smart-cast it and read that subtype's fields:
        // release, progress, command or message.
        when (val s = state) {
            UpdateState.Idle -> { /* 아무 표시 안 함 */ }
            UpdateState.Checking -> Text(texts.updChecking)
            UpdateState.UpToDate -> Text(texts.updUpToDate)
            is UpdateState.Available -> {
                Text("${texts.updAvailable}: ${s.release.version}", style = MaterialTheme.typography.titleSmall)
                if (s.release.notes.isNotBlank()) {
                    Text(texts.updNotes, style = MaterialTheme.typography.labelLarge)
                    // The trimmed notes are cut to NOTES_MAX characters. For example, 700 trimmed
                    // characters show the first 600 followed by " …", while 600 or fewer are shown
                    // unchanged.
                    val short = s.release.notes.trim().take(NOTES_MAX)
                    Text(
                        if (s.release.notes.trim().length > NOTES_MAX) "$short …" else short,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // With a downloadable asset the button installs; otherwise it opens the release page.
                val direct = updater.packageKind.assetName != null
                val onDownloadAndInstall = remember(updater) { { updater.downloadAndInstall() } }
                GlassButton(onDownloadAndInstall) {
                    Text(if (direct) texts.updInstall else texts.updOpenPage)
                }
            }
            is UpdateState.Downloading -> {
                // The percentage is truncated by toInt, so a progress of 0.425 displays as "42 %".
                Text("${texts.updDownloading} ${(s.progress * 100).toInt()} %")
                // Keyed on s, so every new Downloading state gets a lambda that reads its own
                // progress value.
                val progress = remember(s) { { s.progress } }
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            }
            is UpdateState.ReadyToInstall, UpdateState.Installing -> Text(texts.updInstalling)
            UpdateState.Installed -> {
                Text(texts.updInstalled)
                val onRestart = remember(updater) { { updater.restart() } }
                GlassButton(onRestart) { Text(texts.updRestart) }
            }
            is UpdateState.ManualCommand -> {
                Text(texts.updManual)
                // Wrapped so the user can select and copy the command text.
                SelectionContainer {
                    Text(s.command)
                }
            }
            is UpdateState.Error -> Text(
                "${texts.updError}: ${s.message}",
                color = MaterialTheme.colorScheme.error,
            )
        }

        if (updater.signedRepo) {
            Text(texts.updRepoHint, style = MaterialTheme.typography.bodySmall)
        }

        // This is the same condition that makes the Available button open the release page instead
        // of installing.
        if (updater.packageKind.assetName == null) {
            Text(texts.updPortableHint, modifier = Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maximum number of trimmed release-note characters shown before the text is cut off.
 */
private const val NOTES_MAX = 600
