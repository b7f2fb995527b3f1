package com.elredex.core.data.backup

/** How [BackupManager.restoreCatching] ended. */
sealed interface RestoreOutcome {
    data class Success(val summary: RestoreSummary) : RestoreOutcome

    /** The restore failed; with [rolledBack] the data is as it was before. */
    data class Failed(val rolledBack: Boolean) : RestoreOutcome
}
