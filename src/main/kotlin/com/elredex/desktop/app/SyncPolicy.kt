package com.elredex.desktop.app

import com.elredex.core.datastore.SyncInterval

/**
 * Pure decision logic for background auto-sync.
 */
object SyncPolicy {
    /**
     * With a 6-hour interval maxAgeMs is 21,600,000. A missing lastSyncedAt counts as 0, so sync
     * is due once nowMs exceeds maxAgeMs.
     */
    private const val HOUR_MS = 3_600_000L

    /** Cadence for the desktop scheduler loop (how often it re-checks "is it due"). */
    const val CHECK_INTERVAL_MS: Long = 15 * 60_000L

    /** Max age before a catalog is considered stale, or null when auto-sync is [SyncInterval.OFF]. */
    fun maxAgeMs(interval: SyncInterval): Long? = if (interval == SyncInterval.OFF) null else interval.hours * HOUR_MS

    /** True when [lastSyncedAt] is missing or older than [maxAgeMs] relative to [nowMs]. */
    fun isDue(lastSyncedAt: Long?, nowMs: Long, maxAgeMs: Long): Boolean =
        (lastSyncedAt ?: 0L) < nowMs - maxAgeMs
}
