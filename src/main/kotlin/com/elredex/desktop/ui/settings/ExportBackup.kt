/*
 * Lets the user pick a save location, then encodes a password-protected backup and writes it,
 * reporting success or failure through the message and error state.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.elredex.core.data.backup.BackupManager
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupExportDialog
import com.elredex.desktop.ui.backupExported

/** Asks where to save, then encodes and writes a backup with [password]. */
internal suspend fun exportBackup(
    texts: Texts,
    manager: BackupManager,
    password: CharArray,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    // A cancelled dialog returns here, before busy is set or anything is written.
    val target = chooseFile(texts.backupExportDialog, save = true) ?: return
    busy.value = true
    try {
        val bytes = manager.export(password)
        writeBackupFile(target, bytes)
        // Success is reported only after the file write completes.
        report(message, isError, texts.backupExported, error = false)
    } catch (e: Exception) {
        report(message, isError, texts.describe(e), error = true)
    } finally {
        password.fill('\u0000')
        busy.value = false
    }
}
