package com.elredex.core.datastore

/** The JVM's monotonic clock (System.nanoTime), in milliseconds. */
object DesktopBootClock : BootClock {
    override fun elapsedMs(): Long = System.nanoTime() / 1_000_000
}
