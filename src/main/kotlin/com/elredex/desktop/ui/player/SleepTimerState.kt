package com.elredex.desktop.ui.player

/**
 * The sleep timer as pure state.
 *
 * [cycle] advances through Off → each preset → "end of item" (if allowed) → Off.
 */
data class SleepTimerState(
    val endsAtMs: Long? = null,
    val atEndOfItem: Boolean = false,
    val step: Int = -1,
) {
    val active: Boolean get() = endsAtMs != null || atEndOfItem

    /** Starts a countdown of [minutes] from [nowMs]. */
    fun startMinutes(minutes: Int, nowMs: Long): SleepTimerState = SleepTimerState(
        endsAtMs = nowMs + minutes * 60_000L,
        step = MINUTES.indexOf(minutes),
    )

    /** Arms the timer for the end of the current item. */
    fun endOfItem(): SleepTimerState = SleepTimerState(atEndOfItem = true, step = MINUTES.size)

    fun cancel(): SleepTimerState = SleepTimerState()

    /** Milliseconds left at [nowMs], or null when no countdown is running. */
    fun remainingMs(nowMs: Long): Long? = endsAtMs?.let { (it - nowMs).coerceAtLeast(0L) }

    /** Whether the countdown has reached its end at [nowMs]. */
    fun isExpired(nowMs: Long): Boolean = endsAtMs?.let { nowMs >= it } ?: false

    /**
     * For example, at 90 min (step 4) with end-of-item allowed, count is 6 and next step 5 arms
     * end-of-item; without it, count is 5 and the timer cancels.
     */
    fun cycle(nowMs: Long, allowEndOfItem: Boolean): SleepTimerState {
        val count = MINUTES.size + if (allowEndOfItem) 1 else 0
        // An inactive timer restarts at 15 min. A custom duration keeps step -1, so the next cycle
        // also gives 15 min.
        val next = if (active) step + 1 else 0
        return when {
            next >= count -> cancel()
            next < MINUTES.size -> startMinutes(MINUTES[next], nowMs)
            else -> endOfItem()
        }
    }

    companion object {
        /**
         * The list order defines the cycle, and step indexes into it.
         */
        val MINUTES = listOf(15, 30, 45, 60, 90)
    }
}
