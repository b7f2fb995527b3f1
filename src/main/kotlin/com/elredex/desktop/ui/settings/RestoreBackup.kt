package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.elredex.core.data.backup.BackupManager
import com.elredex.core.data.backup.BackupPayload
import com.elredex.core.data.backup.RestoreOutcome
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupImported
import com.elredex.desktop.ui.backupRestoreFailed
import com.elredex.desktop.ui.backupRestoreFailedRolledBack

/** Restores a backup and reports the outcome; [busy] is set for the duration of the restore. */
suspend fun restoreBackup(
    manager: BackupManager,
    payload: BackupPayload,
    texts: Texts,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    // Set before the restore starts; the finally block always clears it again.
    busy.value = true
    try {
        when (val outcome = manager.restoreCatching(payload)) {
            is RestoreOutcome.Success ->
                report(message, isError, texts.backupImported(outcome.summary.failedSyncs), false)
            is RestoreOutcome.Failed ->
                report(
                    message,
                    isError,
                    if (outcome.rolledBack) texts.backupRestoreFailedRolledBack else texts.backupRestoreFailed,
                    true,
                )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other exception that still escapes restoreCatching is reported as a plain failure, with no
        // rollback information.
        report(message, isError, texts.backupRestoreFailed, true)
    } finally {
        // Runs on every path, including the catch, so busy is never left set.
        busy.value = false
    }
}
