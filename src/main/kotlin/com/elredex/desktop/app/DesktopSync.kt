package com.elredex.desktop.app

import com.elredex.core.data.sync.SourceSyncRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SyncInterval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-process periodic auto-sync: a CoroutineScope launch loop ticks every
 * 15 min and syncs every enabled source that [SyncPolicy.isDue] reports as
 * stale for the configured interval.
 */
class DesktopSync(
    private val scope: CoroutineScope,
    private val sources: SourceRepository,
    private val sync: SourceSyncRepository,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val interval: suspend () -> SyncInterval = { SyncInterval.H12 },
    private val wifiOnly: suspend () -> Boolean = { false },
    /** Live "on a metered network" read for the wifiOnly guard; injectable in tests. */
    val isMetered: () -> Boolean = ::isMeteredConnection,
) {
    private var job: Job? = null

    /** Idempotent. First tick after START_DELAY_MS. */
    fun start() {
        if (job != null) return
        job =
            scope.launch {
                delay(START_DELAY_MS)
                while (isActive) {
                    // A failing interval read falls back to H12 so one bad settings read cannot
                    // end the loop.
                    val current = runCatching { interval() }.getOrDefault(SyncInterval.H12)
                    // A null max age means auto-sync is off; the loop keeps ticking, so turning it
                    // back on applies from the next tick without restarting.
                    if (SyncPolicy.maxAgeMs(current) != null) {
                        // wifiOnly gates AUTO-sync only (manual syncNow is
                        // unconditional). On a metered link the periodic tick
                        // is skipped, not deferred.
                        val skip = wifiOnly() && withContext(Dispatchers.IO) { isMetered() }
                        if (!skip) syncStale(current)
                    }
                    // Tick cadence: 15 minutes.
                    delay(900_000L)
                }
            }
    }

    /** Sync every enabled source past its interval. Errors swallowed per
     *  source (a broken upstream must not block the loop for others). */
    suspend fun syncStale(current: SyncInterval = SyncInterval.H12) {
        // With auto-sync off this returns before querying any sources.
        val maxAge = SyncPolicy.maxAgeMs(current) ?: return
        val stale =
            sources.enabledSources().filter {
                SyncPolicy.isDue(it.lastSyncedAt, nowMs(), maxAge)
            }
        // Sources sync one after another, so a slow source delays the rest of this pass.
        for (src in stale) {
            runCatching { sync.sync(src.id) }
        }
    }

    /** Fire-and-forget sync of a single source so the caller stays
     *  instant. Errors swallowed. */
    fun syncNow(sourceId: Long) {
        scope.launch {
            // This runs in the shared scope, not under the periodic job, so it works even when
            // start was never called.
            runCatching { sync.sync(sourceId) }
        }
    }

    private companion object {
        /** Delay before the first auto-sync tick. */
        const val START_DELAY_MS = 5_000L
    }
}
