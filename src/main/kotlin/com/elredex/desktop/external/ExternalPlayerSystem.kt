package com.elredex.desktop.external

/**
 * The slice of the host system the external-player feature needs.
 */
interface ExternalPlayerSystem {
    /** Whether the host OS is Windows. */
    val isWindows: Boolean

    /** Environment lookup (`env("PATH")`, `env("ProgramFiles")`, …). */
    fun env(name: String): String?

    /** Whether [path] is an existing regular file that can be executed. */
    fun isExecutableFile(path: String): Boolean

    /**
     * Run a short, bounded probe (e.g. `vlc --version`) capturing its merged
     * output. Returns null on timeout or any failure.
     */
    fun run(command: List<String>, timeoutMs: Long): ProbeProcessResult?

    /** Start a player process with its output discarded. Throws if it cannot start. */
    fun start(command: List<String>)
}
