/*
 * Answers SystemProbe queries by reading the file system directly and handing OS detection,
 * environment lookups and command runs to JvmExternalPlayerSystem.
 */
package com.elredex.desktop.app

import com.elredex.desktop.external.JvmExternalPlayerSystem
import java.io.File

/** Real JVM implementation; OS, environment and processes go through [JvmExternalPlayerSystem]. */
object RealSystemProbe : SystemProbe {
    // Bounds a package-manager or registry query.
    private const val COMMAND_TIMEOUT_MS = 10_000L

    override val isWindows: Boolean get() = JvmExternalPlayerSystem.isWindows

    override fun exists(path: String): Boolean = runCatching { File(path).exists() }.getOrDefault(false)

    /**
     * A null result from run and any non-zero exit both give false.
     */
    override fun commandSucceeds(vararg cmd: String): Boolean =
        JvmExternalPlayerSystem.run(cmd.toList(), COMMAND_TIMEOUT_MS)?.exitCode == 0

    /**
     * File.list() returns null for a missing path or a non-directory, which gives false.
     */
    override fun hasEntry(dir: String, prefix: String): Boolean =
        File(dir).list()?.any { it.startsWith(prefix) } == true

    override fun readText(path: String): String? = runCatching { File(path).readText() }.getOrNull()

    override fun env(name: String): String? = JvmExternalPlayerSystem.env(name)

    /**
     * An empty Optional from the process info becomes null.
     */
    override fun programPath(): String? = ProcessHandle.current().info().command().orElse(null)
}
