/*
 * Gives the external-player feature real host access: an OS check, environment lookups,
 * executable-file checks, bounded probe runs and player starts. Probe and file-check failures
 * become null or false instead of exceptions, while start lets a failed launch throw.
 */
package com.elredex.desktop.external

import java.io.File
import java.util.concurrent.TimeUnit

/** Real JVM implementation. */
internal object JvmExternalPlayerSystem : ExternalPlayerSystem {
    override val isWindows: Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("win")

    override fun env(name: String): String? = System.getenv(name)

    override fun isExecutableFile(path: String): Boolean = runCatching {
        val file = File(path)
        file.isFile && file.canExecute()
    }.getOrDefault(false)

    override fun run(command: List<String>, timeoutMs: Long): ProbeProcessResult? = runCatching {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // Closing stdin right away means a probe that reads input sees end of stream instead of
        // waiting for data.
        process.outputStream.close()
        // On timeout the process is killed and its output dropped, so callers get null, as for any
        // failure.
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            process.inputStream.close()
            return@runCatching null
        }
        ProbeProcessResult(process.exitValue(), process.inputStream.bufferedReader().use { it.readText() })
    }.getOrNull()

    override fun start(command: List<String>) {
        // Input from the null device, output and errors discarded: the app never
        // reads from or writes to the player's streams.
        ProcessBuilder(command)
            .redirectInput(
                ProcessBuilder.Redirect.from(
                    File(if (isWindows) "NUL" else "/dev/null"),
                ),
            )
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
