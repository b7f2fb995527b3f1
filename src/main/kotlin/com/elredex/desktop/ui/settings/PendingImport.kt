package com.elredex.desktop.ui.settings

import com.elredex.core.data.backup.BackupPayload
import com.elredex.core.data.backup.BackupSummary

/** Raw backup bytes for an import, with the parsed payload and summary when available. */
internal class PendingImport(
    val bytes: ByteArray,
    val payload: BackupPayload? = null,
    val summary: BackupSummary? = null,
)
