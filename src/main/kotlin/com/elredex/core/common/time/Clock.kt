package com.elredex.core.common.time

/** The current time, replaceable in tests. */
fun interface Clock {
    /** Epoch milliseconds. */
    fun nowMs(): Long

    companion object {
        /** The system's wall clock. */
        val system: Clock = Clock { System.currentTimeMillis() }
    }
}
