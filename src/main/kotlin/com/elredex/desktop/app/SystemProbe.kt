package com.elredex.desktop.app

/**
 * The slice of the host system that [PackageDetector] and [DesktopUpdater] read, so tests can
 * stand in for it.
 */
interface SystemProbe {
    /** Whether the host OS is Windows. */
    val isWindows: Boolean

    /** Whether a file or directory exists at [path]. */
    fun exists(path: String): Boolean

    /** Whether [cmd] runs and exits with code 0; a missing program counts as failure. */
    fun commandSucceeds(vararg cmd: String): Boolean

    /** Whether directory [dir] holds an entry whose name starts with [prefix]. */
    fun hasEntry(dir: String, prefix: String): Boolean

    /** The text of the file at [path], or null if it cannot be read. */
    fun readText(path: String): String?

    /** Environment lookup. */
    fun env(name: String): String?

    /** Path of the running program's executable, or null if unknown. */
    fun programPath(): String?
}
