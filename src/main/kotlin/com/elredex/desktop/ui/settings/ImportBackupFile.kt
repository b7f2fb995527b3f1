package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupFailed
import com.elredex.desktop.ui.backupImportDialog

/** Asks for a backup file and, if one is chosen, reads it or reports failure. */
internal suspend fun importBackupFile(
    texts: Texts,
    importFile: MutableState<ByteArray?>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    // A cancelled dialog yields null, so nothing changes and no message is shown.
    val file = chooseFile(texts.backupImportDialog, save = false) ?: return
    // Read failures become an error message; importFile keeps its previous value.
    runCatching { readBackupFile(file) }
        .onSuccess { importFile.value = it }
        .onFailure { report(message, isError, texts.backupFailed, error = true) }
}
