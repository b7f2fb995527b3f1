/*
 * Renders the backup part of the desktop settings and runs export and import through a manager
 * built by DesktopBackup.create. Export runs from the password dialog to the save picker, then to
 * manager.export, and writes the encoded result as US-ASCII text. Import runs from the open picker
 * to reading the bytes, then the password dialog, then manager.inspect, then a confirmation dialog
 * with counts, and finally manager.apply. Shared Compose state picks which dialog is visible:
 * exportDialog, importFile and pending, while busy disables both buttons during a job. Failures
 * become localized texts through describe, and successes report counts.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.elredex.core.data.backup.BackupException
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopBackup
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupExport
import com.elredex.desktop.ui.backupFailed
import com.elredex.desktop.ui.backupHint
import com.elredex.desktop.ui.backupImport
import com.elredex.desktop.ui.backupInvalid
import com.elredex.desktop.ui.backupPassword
import com.elredex.desktop.ui.backupPasswordMismatch
import com.elredex.desktop.ui.backupPasswordRepeat
import com.elredex.desktop.ui.backupPasswordShort
import com.elredex.desktop.ui.backupReplace
import com.elredex.desktop.ui.backupReplaceText
import com.elredex.desktop.ui.backupReplaceTitle
import com.elredex.desktop.ui.backupTitle
import com.elredex.desktop.ui.backupUnsupported
import com.elredex.desktop.ui.backupWorking
import com.elredex.desktop.ui.backupWrongPassword
import com.elredex.desktop.ui.confirm

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Backup export/import section of the desktop settings. */
@Composable
fun BackupSection(graph: AppGraph, texts: Texts) {
    // Keyed on graph, so the manager survives recompositions and is rebuilt only when a different
    // graph is passed.
    val manager = remember(graph) { DesktopBackup.create(graph) }
    val scope = rememberCoroutineScope()
    // True while an export, inspect or apply coroutine runs; it disables both buttons and shows
    // the working text.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }
    var exportDialog by remember { mutableStateOf(false) }
    // Bytes of the chosen file; while it is non-null, the import password dialog is shown, and
    // dismissing or confirming clears it.
    var importFile by remember { mutableStateOf<ByteArray?>(null) }
    // Result of a successful inspect plus a password copy; while it is non-null, the replace
    // confirmation may be shown.
    var pending by remember { mutableStateOf<PendingImport?>(null) }

    // Sets text and colour flag together; each button clears message first, so only the latest
    // outcome is shown.
    fun report(text: String, error: Boolean) {
        message = text
        isError = error
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(texts.backupTitle, style = MaterialTheme.typography.titleMedium)
        Text(
            texts.backupHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only opens the password dialog; the save picker comes after a password is confirmed.
            TextButton(
                onClick = {
                    message = null
                    exportDialog = true
                },
                enabled = !busy,
            ) { Text(texts.backupExport) }
            TextButton(
                onClick = {
                    message = null
                    scope.launch {
                        // A cancelled picker returns null and ends without a message; a read
                        // failure is reported as backupInvalid directly, not through describe.
                        val file = chooseFile(texts.backupImport, save = false) ?: return@launch
                        runCatching(file::readBytes).fold(
                            onSuccess = { importFile = it },
                            onFailure = { report(texts.backupInvalid, true) },
                        )
                    }
                },
                enabled = !busy,
            ) { Text(texts.backupImport) }
        }
        if (busy) Text(texts.backupWorking, style = MaterialTheme.typography.bodySmall)
        message?.let { text ->
            Text(
                text,
                style = MaterialTheme.typography.bodySmall,
                color = if (isError) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }

    // Confirming closes this dialog before the coroutine starts, so the picker never opens over
    // it.
    if (exportDialog) {
        PasswordDialog(
            texts = texts,
            title = texts.backupExport,
            repeat = true,
            onDismiss = { exportDialog = false },
            onConfirm = { password ->
                exportDialog = false
                scope.launch {
                    // Set before the picker so both buttons stay disabled while the save dialog is
                    // open, which is why the cancel path must reset it itself.
                    busy = true
                    val file = chooseFile(texts.backupExport, save = true)
                    if (file == null) {
                        busy = false
                        return@launch
                    }
                    // The encoding is written only after export returns, so a failed export writes
                    // nothing; a failed write ends up as backupFailed in describe. With 3 sources
                    // and file x.c0rb, the message reads "3 sources → x.c0rb".
                    runCatching {
                        manager.export(password)
                            .also { file.writeText(it.encoded, Charsets.US_ASCII) }
                            .summary
                    }.fold(
                        onSuccess = { report("${it.sources} sources → ${file.name}", false) },
                        onFailure = { report(texts.describe(it), true) },
                    )
                    // Reached on both outcomes because runCatching turns failures into values.
                    busy = false
                }
            },
        )
    }

    // The lambda captured bytes, so the coroutine still has them after importFile is set to null
    // in onConfirm.
    importFile?.let { bytes ->
        PasswordDialog(
            texts = texts,
            title = texts.backupImport,
            repeat = false,
            onDismiss = { importFile = null },
            onConfirm = { password ->
                importFile = null
                scope.launch {
                    busy = true
                    // Holds a cloned password array next to the inspect result, not the array the
                    // dialog produced.
                    runCatching { manager.inspect(bytes, password) }.fold(
                        onSuccess = { pending = PendingImport(it, password.clone()) },
                        onFailure = { report(texts.describe(it), true) },
                    )
                    busy = false
                }
            },
        )
    }

    pending?.let { p ->
        val backup = p.payload
        val summary = p.summary
        // Without both payload and summary, no dialog is drawn while pending keeps its value.
        if (backup != null && summary != null) {
            AlertDialog(
                onDismissRequest = { pending = null },
                title = { Text(texts.backupReplaceTitle) },
                text = {
                    Text(
                        texts.backupReplaceText(
                            sources = summary.sources,
                            profiles = summary.profiles,
                            categories = summary.categories,
                            favorites = summary.favorites,
                        ),
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pending = null
                            scope.launch {
                                busy = true
                                // Applies the payload that inspect already decoded; with 3
                                // sources, 2 playlists and 1 championship, the message reads "3
                                // sources, 2 playlists, 1 series".
                                runCatching { manager.apply(backup) }.fold(
                                    onSuccess = {
                                        report(
                                            "${it.sources} sources, ${it.playlists} playlists, " +
                                                "${it.championships} series",
                                            false,
                                        )
                                    },
                                    onFailure = { report(texts.describe(it), true) },
                                )
                                busy = false
                            }
                        },
                    ) { Text(texts.backupReplace) }
                },
                dismissButton = {
                    TextButton(onClick = { pending = null }) { Text(texts.cancel) }
                },
            )
        }
    }
}

/**
 * Collects a password, and with repeat also a second entry; the fields and error live in this
 * composable's state, so each time the dialog enters composition it starts empty. Confirm stays
 * disabled while the first field is empty. With repeat, a short or mismatched entry sets an error
 * and keeps the dialog open; otherwise onConfirm receives the text as a new CharArray. Without
 * repeat, any non-empty password passes.
 */
@Composable
private fun PasswordDialog(
    texts: Texts,
    title: String,
    repeat: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (CharArray) -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    singleLine = true,
                    label = { Text(texts.backupPassword) },
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (repeat) {
                    OutlinedTextField(
                        value = again,
                        onValueChange = { again = it },
                        singleLine = true,
                        label = { Text(texts.backupPasswordRepeat) },
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = password.isNotEmpty(),
                onClick = {
                    when {
                        // Length is checked before equality, so "abc" against "abd" shows the
                        // short-password message, not the mismatch.
                        repeat && password.length < BACKUP_PASSWORD_MIN_LENGTH ->
                            error = texts.backupPasswordShort
                        repeat && password != again -> error = texts.backupPasswordMismatch
                        else -> onConfirm(password.toCharArray())
                    }
                },
            ) { Text(texts.confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(texts.cancel) } },
    )
}

/**
 * Maps three BackupException subtypes to their own texts; every other throwable, including file
 * I/O errors, becomes backupFailed.
 */
private fun Texts.describe(e: Throwable): String = when (e) {
    is BackupException.WrongPasswordOrCorrupt -> backupWrongPassword
    is BackupException.InvalidFormat -> backupInvalid
    is BackupException.UnsupportedVersion -> backupUnsupported
    else -> backupFailed
}

/**
 * Enforced only when repeat is true, which here means export; import accepts any non-empty
 * password.
 */
private const val BACKUP_PASSWORD_MIN_LENGTH = 8
/**
 * Suggested only in the save picker.
 */
private const val BACKUP_FILE_NAME = "elredex-backup.c0rb"

/** Shows a native file picker; returns null when the dialog is cancelled. */
private suspend fun chooseFile(title: String, save: Boolean): File? = withContext(Dispatchers.IO) {
    // A null owner frame is passed; showing a modal AWT FileDialog blocks until it closes, so the
    // call runs on the IO dispatcher rather than the caller's.
    val dialog = FileDialog(null as Frame?, title, if (save) FileDialog.SAVE else FileDialog.LOAD)
    if (save) dialog.file = BACKUP_FILE_NAME
    dialog.isVisible = true
    val name = dialog.file
    val dir = dialog.directory
    dialog.dispose()
    // Both name and directory are required for a result; a cancelled dialog leaves the name null,
    // so null is returned.
    if (name != null && dir != null) File(dir, name) else null
}
