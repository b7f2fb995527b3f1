package com.elredex.desktop.mpv

/**
 * Registry enforcing the max N simultaneous players.
 *
 * If limit is reached, registration is rejected.
 */
internal object PlayerRegistry {
    /** Default limit on how many players may be open at once. */
    const val MAX_PLAYERS = 6

    private val lock = Any()
    private var active = 0

    val activeCount: Int
        get() = synchronized(lock) { active }

    /**
     * Register a new player. Throws IllegalStateException if the limit is reached.
     */
    fun register(limit: Int = MAX_PLAYERS) {
        synchronized(lock) {
            // Throws before incrementing, so a rejected register leaves the count unchanged. The
            // limit is set per call, but all callers share one counter.
            check(active < limit) { "Too many active players ($active/$limit). Close a player first." }
            active += 1
        }
    }

    /**
     * Unregister a player when it closes. Safe to call even if counts are already zero.
     */
    fun unregister() {
        synchronized(lock) {
            // Extra unregister calls never push the count below zero.
            if (active > 0) {
                active -= 1
            }
        }
    }

    /**
     * Test-only reset to ensure a clean state between tests.
     */
    internal fun resetForTest() {
        synchronized(lock) {
            active = 0
        }
    }
}
