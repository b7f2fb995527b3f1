package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.data.backup.BackupManager
import com.elredex.core.data.backup.BackupPayload
import com.elredex.core.data.backup.RestoreOutcome
import com.elredex.core.datastore.PinCheck
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupImported
import com.elredex.desktop.ui.backupRestoreFailed
import com.elredex.desktop.ui.backupRestoreFailedRolledBack
import com.elredex.desktop.ui.pinLockedUntil
import com.elredex.desktop.ui.pinWrong
import kotlin.coroutines.cancellation.CancellationException

/**
 * Verifies the guardian PIN; a correct one (or no PIN set) restores the pending
 * import. A wrong PIN keeps the prompt open with the remaining-attempt message;
 * a lockout or a finished restore closes it and reports the outcome.
 */
internal suspend fun restoreAfterPin(
    graph: AppGraph,
    texts: Texts,
    manager: BackupManager,
    payload: BackupPayload,
    busy: MutableState<Boolean>,
    pin: MutableState<String>,
    pinError: MutableState<String?>,
    pending: MutableState<PendingImport?>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    busy.value = true
    try {
        when (val check = graph.parentalControl.verify(pin.value)) {
            PinCheck.Success, PinCheck.NoPinSet -> {
                // The pending import is cleared before restoring, so the prompt closes whether the
                // restore succeeds, fails or throws.
                pending.value = null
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
            }
            is PinCheck.Wrong -> pinError.value = texts.pinWrong(check.remainingAttempts)
            is PinCheck.LockedOut -> {
                // A lockout drops the pending import, so a retry needs a new import.
                pending.value = null
                report(message, isError, texts.pinLockedUntil(formatTime(check.untilMs)), true)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other exception from the PIN check or the restore is shown as the plain restore failure,
        // not the rolled-back variant.
        report(message, isError, texts.backupRestoreFailed, true)
    } finally {
        // This runs on every path, including a wrong PIN and an exception, so the busy flag never
        // stays set.
        busy.value = false
    }
}

/**
 * Sets the text and its error flag together so they never disagree.
 */
internal fun report(
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
    text: String,
    error: Boolean,
) {
    message.value = text
    isError.value = error
}
