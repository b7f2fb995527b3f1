/*
 * Serves a release directory over a loopback HTTP server that answers like a "latest release"
 * endpoint, points the updater at it through a system property, and then drives a real
 * DesktopUpdater through check and downloadAndInstall. After each call it waits on the updater's
 * state flow. handle answers the metadata path and /download/<name> paths, and send writes the
 * small responses. installNonInteractive is passed in as the installer. Every step is logged to
 * stdout and to the report file, and the outcome is returned as an exit code.
 */
package com.elredex.desktop

import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.app.PackageKind
import com.elredex.desktop.app.UpdateState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * Ende-zu-Ende-Test des Updaters: startet einen lokalen HTTP-Server, der die
 * Assets aus `releaseDir` als "latest"-Release meldet und ausliefert, und lässt
 * den echten [DesktopUpdater] prüfen, herunterladen und nicht-interaktiv
 * installieren.
 */
object UpdateEndToEndTest {

    /** Timeout für Download + Installation. */
    private const val STEP_TIMEOUT_MS = 10 * 60_000L

    /** @return Prozess-Exitcode (0 = OK). */
    fun run(releaseDir: File, reportFile: File?, currentVersion: String): Int {
        val report = StringBuilder()
        // Each call rewrites the whole report file, so a run that aborts still leaves every line
        // logged so far; write errors are ignored.
        fun log(line: String) {
            report.appendLine(line)
            println(line)
            System.out.flush()
            if (reportFile != null) runCatching { reportFile.writeText(report.toString()) }
        }
        var server: HttpServer? = null
        // Holds the AppGraph data and is deleted in the outer finally block.
        val workDir = Files.createTempDirectory("c0re-update").toFile()
        return try {
            val version = File(releaseDir, "version.txt").readText().trim()
            // version.txt is excluded, and sorting by name keeps the asset order in the JSON
            // stable.
            val assets = releaseDir.listFiles { f -> f.isFile && f.name != "version.txt" }
                .orEmpty().sortedBy { it.name }
            check(assets.isNotEmpty()) { "keine Assets in $releaseDir" }

            // Port 0 lets the OS pick a free port, so base is built from the bound address
            // afterwards.
            server = HttpServer.create(
                InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0,
            )
            val base = "http://127.0.0.1:${server.address.port}"
            server.createContext("/") { ex -> handle(ex, base, version, assets) }
            server.start()
            // Updater auf den lokalen Server umlenken
            System.setProperty("c0re.updateApi", base)
            log("server: $base, release v$version, current $currentVersion, assets ${assets.map { it.name }}")

            val graph = AppGraph(File(workDir, "data"))
            try {
                val updater = DesktopUpdater(graph, currentVersion, installer = ::installNonInteractive)
                log("package kind: ${updater.packageKind}")
                // Only MSI and DEB are accepted, matching the two kinds installNonInteractive can
                // run; it returns -2 for any other kind.
                check(
                    updater.packageKind == PackageKind.WINDOWS_MSI ||
                        updater.packageKind == PackageKind.LINUX_DEB
                ) { "installiertes Paket nicht erkannt: ${updater.packageKind}" }

                updater.check()
                // withTimeout throws if no final check state arrives within 60 s, and the outer
                // catch turns that into exit code 1.
                val available = runBlocking {
                    withTimeout(60_000L) {
                        updater.state.first {
                            it is UpdateState.Available || it is UpdateState.UpToDate || it is UpdateState.Error
                        }
                    }
                }
                log("check: $available")
                check(available is UpdateState.Available) { "erwartet Available, war $available" }
                check(available.release.version == version) { "falsche Version ${available.release.version}" }

                updater.downloadAndInstall()
                // ManualCommand counts as a final state so the wait ends early instead of running
                // into the timeout; anything but Installed then fails the check.
                val end = runBlocking {
                    withTimeout(STEP_TIMEOUT_MS) {
                        updater.state.first {
                            it is UpdateState.Installed || it is UpdateState.Error || it is UpdateState.ManualCommand
                        }
                    }
                }
                log("install: $end")
                check(end is UpdateState.Installed) { "Installation fehlgeschlagen: $end" }
            } finally {
                // The graph is closed even on failure, and errors from close are dropped so they
                // do not replace the original exception.
                runCatching { graph.close() }
            }
            log("RESULT: OK")
            0
        } catch (t: Throwable) {
            log("FEHLER: $t")
            log("RESULT: FAILED")
            1
        } finally {
            // server is still null if the failure happened before it was created.
            server?.stop(0)
            runCatching { workDir.deleteRecursively() }
        }
    }

    /** Headless-Installer: sudo `-n` (nie hängen), Ausgabe auf die Konsole. */
    internal fun installNonInteractive(file: File, kind: PackageKind): Int {
        val cmd = when (kind) {
            PackageKind.WINDOWS_MSI -> listOf(
                "msiexec", "/i", file.absolutePath, "/passive", "/norestart",
            ) + buildList {
                // Optionales msiexec-Protokoll
                System.getProperty("c0re.msiLog")?.let { add("/l*v"); add(it) }
            }
            // Als root direkt dpkg, sonst sudo ohne Passwortabfrage
            PackageKind.LINUX_DEB -> {
                // The user counts as root only when `id -u` prints 0; any error counts as not
                // root, so sudo -n is used.
                val asRoot = runCatching {
                    ProcessBuilder("id", "-u").start().inputStream
                        .bufferedReader().readText().trim() == "0"
                }.getOrDefault(false)
                listOf("dpkg", "-i", file.absolutePath)
                    .let { if (asRoot) it else listOf("sudo", "-n") + it }
            }
            else -> return -2 // andere Paketarten werden nicht installiert
        }
        println("installer: ${cmd.joinToString(" ")}")
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // Output is drained line by line before waitFor, and stderr is merged into it, so the
        // child cannot block on a full pipe.
        p.inputStream.bufferedReader().forEachLine { println(it) }
        return p.waitFor()
    }

    private fun handle(ex: HttpExchange, base: String, version: String, assets: List<File>) {
        ex.use {
            val path = ex.requestURI.path
            when {
                path == "/repos/example-owner/ElreDex/releases/latest" -> {
                    val body = """{"tag_name":"v$version","name":"v$version",""" +
                        """"body":"E2E","html_url":"$base/",""" +
                        """"assets":[${assets.joinToString(",") {
                            """{"name":"${it.name}","browser_download_url":"$base/download/${it.name}","size":${it.length()}}"""
                        }}]}"""
                    send(ex, 200, body.toByteArray(), "application/json")
                }
                path.startsWith("/download/") -> {
                    // Only names of the listed files match, so any other download path gets a 404.
                    val file = assets.firstOrNull { it.name == path.removePrefix("/download/") }
                    if (file == null) send(ex, 404, ByteArray(0), "text/plain")
                    else {
                        ex.responseHeaders.add("Content-Type", "application/octet-stream")
                        // The exact length is declared up front, and the file is then streamed
                        // into the body.
                        ex.sendResponseHeaders(200, file.length())
                        file.inputStream().use { it.copyTo(ex.responseBody) }
                    }
                }
                else -> send(ex, 404, ByteArray(0), "text/plain")
            }
        }
    }

    /** Leerer Body wird ohne Inhalt (Länge -1) gesendet. */
    @Throws(IOException::class)
    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        // A length of -1 tells HttpExchange that there is no body, whereas 0 would mean chunked
        // encoding.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1L else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }
}
