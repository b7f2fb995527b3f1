package com.elredex.core.datastore

/** A monotonic clock that does not follow changes of the wall clock. */
fun interface BootClock {
    fun elapsedMs(): Long
}
