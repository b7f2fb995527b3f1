/*
 * Decodes backup bytes with a password and stages the payload plus its summary as a pending
 * import, reporting failures through the message state.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.elredex.core.data.backup.BackupManager
import com.elredex.core.data.backup.BackupPayload
import com.elredex.desktop.ui.Texts

/** Decodes [bytes] with [password] and, on success, stages it as a pending import. */
internal suspend fun decodeBackup(
    manager: BackupManager,
    bytes: ByteArray,
    password: CharArray,
    texts: Texts,
    busy: MutableState<Boolean>,
    pending: MutableState<PendingImport?>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    busy.value = true
    try {
        val payload: BackupPayload = manager.decode(bytes, password)
        // Set only if both decode and summarize succeed; otherwise pending keeps its previous
        // value.
        pending.value = PendingImport(bytes, payload, manager.summarize(payload))
    } catch (e: Exception) {
        report(message, isError, texts.describe(e), error = true)
    } finally {
        // The caller's password array is blanked even when decoding fails.
        password.fill('\u0000')
        busy.value = false
    }
}
