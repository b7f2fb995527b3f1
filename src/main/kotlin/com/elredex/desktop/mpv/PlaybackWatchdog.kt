package com.elredex.desktop.mpv

/**
 * Smart reconnection state machine for a single mpv stream.
 *
 * Watches the playback signals in [WatchdogInput] and decides when to
 * reconnect with exponential backoff (500ms doubling, capped at 16s). A live
 * stream whose position stops advancing is treated as stalled; any stream
 * stuck waiting on the cache for too long is reloaded as well.
 * Retry budget resets only after the stream has advanced for a sustained stable
 * period (not on the first post-reload tick). Time is injected through
 * [WatchdogInput.nowMs].
 */
class PlaybackWatchdog(
    private val enabled: Boolean,
    private val maxAttempts: Int,
    private val stallLiveMs: Long = 15_000,
    private val stallCacheMs: Long = 20_000,
    private val stableResetMs: Long = 30_000,
) {
    private var lastPos = Double.NaN
    private var progressAtMs = -1L
    private var cacheSinceMs = -1L
    private var stableSinceMs = -1L
    private var pendingUntilMs = -1L

    var attempts = 0
        private set

    /** A reload was issued (automatic or manual): re-baseline progress tracking. */
    fun onLoadStarted(nowMs: Long) {
        lastPos = Double.NaN
        progressAtMs = nowMs
        cacheSinceMs = -1L
        stableSinceMs = -1L
    }

    fun onTick(input: WatchdogInput): WatchdogAction {
        if (!enabled) return WatchdogAction.None
        // While a backoff is pending, every signal, errors included, is ignored until nowMs
        // reaches pendingUntilMs.
        if (pendingUntilMs >= 0) {
            if (input.nowMs < pendingUntilMs) return WatchdogAction.None
            pendingUntilMs = -1 // backoff elapsed
        }
        return when {
            input.error -> fail(input.nowMs)
            input.eof -> WatchdogAction.None
            // An unloaded live stream still goes through the stall check, so one that never loads
            // fails after stallLiveMs.
            !input.loaded && !input.isLive -> WatchdogAction.None
            else -> stallCheck(input)
        }
    }

    private fun stallCheck(input: WatchdogInput): WatchdogAction {
        if (progressAtMs < 0) progressAtMs = input.nowMs
        if (input.paused && !input.pausedForCache) {
            // user paused — not a stall
            progressAtMs = input.nowMs
            cacheSinceMs = -1
            stableSinceMs = -1
            return WatchdogAction.None
        }
        if (input.pausedForCache) {
            if (cacheSinceMs < 0) cacheSinceMs = input.nowMs
            stableSinceMs = -1
            if (input.nowMs - cacheSinceMs > stallCacheMs) return fail(input.nowMs)
            return WatchdogAction.None
        }
        cacheSinceMs = -1
        // The first sample after a re-baseline counts as progress, and movement of 0.01 s or less
        // is treated as frozen.
        val advanced = lastPos.isNaN() || input.positionSec > lastPos + 0.01
        lastPos = input.positionSec
        if (advanced) {
            progressAtMs = input.nowMs
            if (stableSinceMs < 0) stableSinceMs = input.nowMs
            // Only an unbroken run of advancing ticks resets the budget, because a pause, a cache
            // wait or a frozen tick restarts it.
            if (input.nowMs - stableSinceMs >= stableResetMs) attempts = 0
            return WatchdogAction.None
        }
        stableSinceMs = -1
        // Live: position frozen → stream stalled.
        // Finite streams rely on the paused-for-cache check above.
        if (input.isLive && input.nowMs - progressAtMs > stallLiveMs) return fail(input.nowMs)
        return WatchdogAction.None
    }

    private fun fail(nowMs: Long): WatchdogAction {
        // Once the budget is spent, every further failure returns GiveUp and schedules no backoff.
        if (attempts >= maxAttempts) return WatchdogAction.GiveUp
        attempts++
        val delay = reconnectDelayMs(attempts)
        // Re-baseline so the next reload gets a fresh stall window, and hold
        // off acting until the backoff elapses.
        pendingUntilMs = nowMs + delay
        // The baseline is the reload time, not now, so the stall window starts when the backoff
        // ends.
        onLoadStarted(nowMs + delay)
        // Delays run 500, 1000, 2000, 4000 and 8000 ms, then stay at 16000 ms from attempt 6
        // onward.
        return WatchdogAction.Reconnect(attempts, maxAttempts, delay)
    }
}

/** Backoff before reconnect [attempt] (1-based): 500ms doubling, capped at 16s. */
fun reconnectDelayMs(attempt: Int): Long =
    minOf(16_000L, 500L shl (attempt - 1).coerceIn(0, 20))
