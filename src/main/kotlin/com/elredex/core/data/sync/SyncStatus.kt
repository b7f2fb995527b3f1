package com.elredex.core.data.sync

/** The state of the one sync that runs at a time; Finished and Failed stay until the next sync starts. */
sealed interface SyncStatus {
    data object Idle : SyncStatus

    /** [processed] counts the items imported so far in [phase]. */
    data class Running(val sourceId: Long, val sourceName: String, val phase: SyncPhase, val processed: Int) : SyncStatus

    data class Finished(val sourceId: Long, val report: SyncReport) : SyncStatus

    /** [detail] fills the message of [kind] when it [SyncErrorKind.usesDetail]. */
    data class Failed(val sourceId: Long, val kind: SyncErrorKind, val detail: String?) : SyncStatus
}
