/*
 * Builds the settings section that exports all app data to one password-protected file and imports
 * such a file back. Export runs from the button through a two-field PasswordDialog, then
 * `pickFile` in save mode, `manager.export` and a write to disk. Import runs from `pickFile` to
 * `importBytes`, then a one-field PasswordDialog and `preview`, which fills `pending`; a
 * confirmation dialog then shows the backup's counts and hands off to `restoreAfterPin`. Each
 * stage is opened by its own state (`pickExport`, `importBytes`, `pending`), and each stage clears
 * that state before the next one starts. `busy`, `message` and `isError` are shared by every
 * stage.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elredex.core.data.backup.BackupException
import com.elredex.core.data.backup.BackupManager
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopBackup
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupExtras
import com.elredex.desktop.ui.backupReplaceText
import com.elredex.desktop.ui.backupExport
import com.elredex.desktop.ui.backupExported
import com.elredex.desktop.ui.backupHint
import com.elredex.desktop.ui.backupImport
import com.elredex.desktop.ui.backupInvalid
import com.elredex.desktop.ui.backupFailed
import com.elredex.desktop.ui.backupPassword
import com.elredex.desktop.ui.backupPasswordMismatch
import com.elredex.desktop.ui.backupPasswordRepeat
import com.elredex.desktop.ui.backupPasswordShort
import com.elredex.desktop.ui.backupReplace
import com.elredex.desktop.ui.backupReplaceTitle
import com.elredex.desktop.ui.backupTitle
import com.elredex.desktop.ui.backupUnsupported
import com.elredex.desktop.ui.backupWorking
import com.elredex.desktop.ui.backupWrongPassword
import com.elredex.desktop.ui.confirm
import com.elredex.desktop.ui.pinCurrent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Checked only in the two-field dialog used for export; import accepts any non-empty password.
 */
private const val BACKUP_PASSWORD_MIN_LENGTH = 8
/**
 * Prefilled only in the save dialog; the open dialog starts without a name.
 */
private const val BACKUP_FILE_NAME = "elredex-backup.c0rb"

/** Maps a backup failure to the text shown to the user. */
internal fun Texts.describe(e: Throwable): String = when (e) {
    is BackupException.WrongPasswordOrCorrupt -> backupWrongPassword
    is BackupException.InvalidFormat -> backupInvalid
    is BackupException.UnsupportedVersion -> backupUnsupported
    else -> backupFailed
}

/** Opens [bytes] with [password] for the replace dialog; changes no data. */
private suspend fun BackupManager.preview(bytes: ByteArray, password: CharArray): PendingImport =
    decode(bytes, password).let { PendingImport(bytes, it, summarize(it)) }

/**
 * Setting `isVisible` on an AWT FileDialog blocks until the user closes it, so the whole call runs
 * on the IO dispatcher. Returns null when the user cancels, because the dialog's file or directory
 * is then null.
 */
internal suspend fun chooseFile(title: String, save: Boolean): File? =
    withContext(Dispatchers.IO) {
        // With no owner frame, the dialog has no parent window; `save` picks the save or open
        // mode.
        val dialog = FileDialog(null as Frame?, title, if (save) FileDialog.SAVE else FileDialog.LOAD)
        if (save) dialog.file = BACKUP_FILE_NAME
        dialog.isVisible = true
        val name = dialog.file
        val directory = dialog.directory
        // Disposed only after the selection has been read, since `file` and `directory` are read
        // from this object.
        dialog.dispose()
        // Both parts are required; directory "/tmp/" and name "a.c0rb" give the file /tmp/a.c0rb.
        if (name == null || directory == null) null else File(directory, name)
    }

/** The two-field variant asks for the password twice; the import asks once. */
@Composable
private fun PasswordDialog(
    texts: Texts,
    title: String,
    repeat: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (CharArray) -> Unit,
) {
    // These states are unkeyed, so they last only while the dialog is in composition; callers
    // remove the dialog on confirm or dismiss, so each opening starts empty.
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // The length check runs first, so a matching pair of five characters
                        // reports "too short", not a mismatch. With `repeat` false, neither check
                        // runs. The button is disabled while the first field is empty, so an empty
                        // password never reaches `onConfirm`.
                        repeat && password.length < BACKUP_PASSWORD_MIN_LENGTH ->
                            error = texts.backupPasswordShort
                        repeat && password != again -> error = texts.backupPasswordMismatch
                        else -> onConfirm(password.toCharArray())
                    }
                },
                enabled = password.isNotEmpty(),
            ) { Text(texts.confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(texts.cancel) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(texts.backupPassword) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                if (repeat) {
                    OutlinedTextField(
                        value = again,
                        onValueChange = { again = it },
                        label = { Text(texts.backupPasswordRepeat) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
                // The error stays visible while the user types and is replaced or kept only on the
                // next confirm press.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Export writes one password-protected file; import reads it back. [pickFile] asks for the file
 * (the host's file dialog; injectable in tests).
 */
@Composable
fun BackupSection(graph: AppGraph, texts: Texts, pickFile: suspend (title: String, save: Boolean) -> File? = ::chooseFile) {
    // Keyed on `graph`, so the manager is rebuilt only when a different graph is passed.
    val manager = remember(graph) { DesktopBackup.create(graph) }
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects as well as delegated vars, so the objects can be
    // handed to `restoreAfterPin`, which can then change them from its coroutine.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val isErrorState = remember { mutableStateOf(false) }
    var isError by isErrorState
    var pickExport by remember { mutableStateOf(false) }
    var importBytes by remember { mutableStateOf<ByteArray?>(null) }
    val pendingState = remember { mutableStateOf<PendingImport?>(null) }
    var pending by pendingState

    // Always sets text and colour flag together, so an old error colour never sticks to a success
    // text.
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
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing the message hides the previous outcome while the new flow runs.
            TextButton(onClick = { message = null; pickExport = true }, enabled = !busy) {
                Text(texts.backupExport)
            }
            TextButton(
                onClick = {
                    message = null
                    scope.launch {
                        // Cancelling the picker ends silently. `busy` is not set during the read,
                        // and any read failure shows the generic failure text.
                        val file = pickFile(texts.backupImport, false) ?: return@launch
                        try {
                            // A non-null value here opens the one-field password dialog below.
                            importBytes = withContext(Dispatchers.IO) { file.readBytes() }
                        } catch (t: Throwable) {
                            report(texts.backupFailed, true)
                        }
                    }
                },
                enabled = !busy,
            ) { Text(texts.backupImport) }
        }
        // Shown in addition to any message, between the buttons and the outcome text.
        if (busy) Text(texts.backupWorking, style = MaterialTheme.typography.bodySmall)
        message?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
    // The flag is cleared before the file picker opens, so the password dialog and the picker
    // never overlap.
    if (pickExport) {
        PasswordDialog(
            texts = texts,
            title = texts.backupExport,
            repeat = true,
            onDismiss = { pickExport = false },
            onConfirm = { password ->
                pickExport = false
                scope.launch {
                    val file = pickFile(texts.backupExport, true) ?: return@launch
                    // Set only after a file is chosen, so cancelling the picker leaves the buttons
                    // enabled.
                    busy = true
                    // Failures from both encoding and writing end here; `describe` maps known
                    // BackupException types to their own texts, and anything else to
                    // `backupFailed`.
                    runCatching {
                        val bytes = manager.export(password)
                        withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                    }.onSuccess { report(texts.backupExported, false) }
                        .onFailure { report(texts.describe(it), true) }
                    // Placed after the runCatching chain, so it resets after both success and
                    // failure.
                    busy = false
                }
            },
        )
    }
    // The lambda captures `bytes`, so clearing `importBytes` on confirm closes the dialog while
    // the data is still used for the preview.
    importBytes?.let { bytes ->
        PasswordDialog(
            texts = texts,
            title = texts.backupImport,
            repeat = false,
            onDismiss = { importBytes = null },
            onConfirm = { password ->
                importBytes = null
                scope.launch {
                    busy = true
                    // `preview` only decodes and summarizes. A wrong password surfaces as the
                    // exception mapped to `backupWrongPassword`, and nothing is changed.
                    runCatching { manager.preview(bytes, password) }
                        .onSuccess { pending = it }
                        .onFailure { report(texts.describe(it), true) }
                    busy = false
                }
            },
        )
    }
    // A non-null `pending` opens the replace confirmation. It is cleared by dismiss or cancel, or
    // through `pendingState` inside `restoreAfterPin`.
    pending?.let { preview ->
        val payload = preview.payload
        val summary = preview.summary
        // The dialog appears only when both the decoded payload and its summary are present.
        if (payload != null && summary != null) {
            // Starts as false, so until the flow emits, the PIN field is hidden and the replace
            // button is enabled.
            val pinSet by graph.parentalControl.isPinSet().collectAsState(initial = false)
            // Keyed on `preview`, so a new preview starts with an empty PIN and no error.
            val pinState = remember(preview) { mutableStateOf("") }
            var pin by pinState
            val pinErrorState = remember(preview) { mutableStateOf<String?>(null) }
            val pinError by pinErrorState

            AlertDialog(
                onDismissRequest = { pending = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Receives the state objects, not their values, so the restore can
                                // set busy, the PIN error, the pending import and the message. The
                                // button is enabled without a PIN, or once at least four digits
                                // are entered.
                                restoreAfterPin(
                                    graph, texts, manager, payload,
                                    busyState, pinState, pinErrorState, pendingState, messageState, isErrorState,
                                )
                            }
                        },
                        enabled = !pinSet || pin.length >= 4,
                    ) { Text(texts.backupReplace) }
                },
                dismissButton = { TextButton(onClick = { pending = null }) { Text(texts.cancel) } },
                title = { Text(texts.backupReplaceTitle) },
                text = {
                    val (extrasDe, extrasEn) = backupExtras(
                        summary.progress,
                        summary.hasParentalPin,
                        summary.hasOpenSubtitles,
                        summary.hasTrakt,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // `backupExtras` returns a pair of strings, destructured into `extrasDe`
                        // and `extrasEn` and passed on under those names with the counts.
                        Text(
                            texts.backupReplaceText(
                                sources = summary.sources,
                                profiles = summary.profiles,
                                categories = summary.categories,
                                favorites = summary.favorites,
                                extrasDe = extrasDe,
                                extrasEn = extrasEn,
                            ),
                        )
                        if (pinSet) {
                            // Input keeps only digits, capped at eight, so typing "12a34567890"
                            // leaves "12345678".
                            OutlinedTextField(
                                value = pin,
                                onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                                label = { Text(texts.pinCurrent) },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true,
                            )
                            // `pinError` is written only through `pinErrorState`, which is passed
                            // to `restoreAfterPin`.
                            pinError?.let {
                                Text(it, color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                },
            )
        }
    }
}
