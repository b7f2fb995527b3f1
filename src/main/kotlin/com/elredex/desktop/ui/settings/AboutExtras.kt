/*
 * Renders the settings blocks for the stored crash report and for the Help and What's new lists.
 * CrashReportSection reads the report once per revision of its counter, and the copy, save and
 * delete buttons all act on that read text, reporting back through e.message. Saving runs in
 * e.scope and moves both the blocking file dialog and the write onto the IO dispatcher.
 * HelpAndChangelog turns the title/body pairs from e.texts into ExpandableRow entries, and each
 * row keeps its own open flag.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.app.DesktopCrashLog
import com.elredex.desktop.ui.crashCopied
import com.elredex.desktop.ui.crashCopy
import com.elredex.desktop.ui.crashDeleted
import com.elredex.desktop.ui.crashDelete
import com.elredex.desktop.ui.crashHint
import com.elredex.desktop.ui.crashNone
import com.elredex.desktop.ui.crashSave
import com.elredex.desktop.ui.crashTitle
import com.elredex.desktop.ui.changelogItems
import com.elredex.desktop.ui.changelogTitle
import com.elredex.desktop.ui.diagSaveFailed
import com.elredex.desktop.ui.helpItems
import com.elredex.desktop.ui.helpTitle
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings pieces that are not changeable preferences: the stored
 * crash report (preview, copy, save through a file dialog, delete), and the
 * Help / What's new accordions.
 */

private const val PREVIEW_CHARS = 1_500

@Composable
internal fun CrashReportSection(e: SettingsEnv) {
    val t = e.texts
    val log = DesktopCrashLog.current
    // The revision counter exists only to invalidate the remembered report: bumping it after a
    // delete forces the read below to run again, so the section redraws from fresh data.
    var revision by remember { mutableIntStateOf(0) }
    // When DesktopCrashLog.current is null, or read() returns null, report is null and only the
    // crashNone text is shown.
    val report = remember(revision, log) { log?.read() }

    SettingsGroup(
        t.crashTitle,
        t.crashHint,
        listOf {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(C0reTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            ) {
                if (report == null) {
                    Text(
                        t.crashNone,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The preview is clipped twice: take keeps at most 1,500 characters, then
                    // maxLines cuts to 14 lines with an ellipsis. For example, a 4,000-character
                    // trace shows its first 1,500 characters, or fewer if they span more than 14
                    // lines. Copy and save still use the full report.
                    Text(
                        report.take(PREVIEW_CHARS),
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 14,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                        GlassButton(
                            onClick = {
                                runCatching {
                                    // A clipboard failure is swallowed by runCatching, and the
                                    // copied message appears only on success.
                                    Toolkit.getDefaultToolkit().systemClipboard
                                        .setContents(StringSelection(report), null)
                                }.onSuccess { e.message(t.crashCopied) }
                            },
                            style = GlassButtonStyle.Secondary,
                        ) { Text(t.crashCopy) }
                        GlassButton(
                            onClick = {
                                // Choose the file and write it on the IO dispatcher.
                                e.scope.launch {
                                    // The dialog blocks until the user closes it, so it runs on
                                    // the IO dispatcher. A null result from a cancelled dialog
                                    // ends the coroutine without any message.
                                    val target = withContext(Dispatchers.IO) {
                                        chooseCrashFile(t.crashSave)
                                    } ?: return@launch
                                    withContext(Dispatchers.IO) {
                                        // Write errors are caught here, and the failure message is
                                        // posted after withContext returns to the scope's own
                                        // dispatcher.
                                        runCatching { target.writeText(report) }
                                    }.onFailure { e.message(t.diagSaveFailed) }
                                }
                            },
                            style = GlassButtonStyle.Secondary,
                        ) { Text(t.crashSave) }
                        // Deleting must come before revision++ so that the re-read sees the log
                        // after deletion. The deleted message is shown whether or not a log was
                        // present.
                        GlassButton(
                            onClick = {
                                log?.delete()
                                revision++
                                e.message(t.crashDeleted)
                            },
                            style = GlassButtonStyle.Ghost,
                        ) { Text(t.crashDelete) }
                    }
                }
            }
        },
    )
}

@Composable
internal fun HelpAndChangelog(e: SettingsEnv) {
    val t = e.texts
    SettingsGroup(
        t.helpTitle,
        rows = t.helpItems.map { (q, a) -> @Composable { ExpandableRow(q, a) } },
    )
    SettingsGroup(
        t.changelogTitle,
        rows = t.changelogItems.map { (v, a) -> @Composable { ExpandableRow(v, a) } },
    )
}

@Composable
private fun ExpandableRow(title: String, body: String) {
    // Keying the state on title means a row that is reused for a different entry starts collapsed
    // again.
    var open by remember(title) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        Row(Modifier.fillMaxWidth()) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Text(
                if (open) "–" else "+",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (open) {
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Asks for a destination file with the standard save dialog; null when the
 * dialog is cancelled.
 */
private fun chooseCrashFile(title: String): java.io.File? {
    // A null owner Frame gives the dialog no parent window, so it is not tied to the app's window.
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
    dialog.file = "elredex-crash-report.txt"
    // Showing a FileDialog blocks until it is dismissed, so file and directory can be read right
    // after this line.
    dialog.isVisible = true
    val name = dialog.file
    val dir = dialog.directory
    dialog.dispose()
    // On cancel, AWT leaves the file name null, so a null name or directory yields null. Otherwise
    // the chosen directory and name are joined into the target file.
    return if (name != null && dir != null) java.io.File(dir, name) else null
}
