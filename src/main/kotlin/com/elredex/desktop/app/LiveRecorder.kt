package com.elredex.desktop.app

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import java.awt.Desktop
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live-Aufnahme laufender Sendungen. Startet die Aufnahme abhängig vom Quelltyp:
 *  - **Standard**: mpvs `stream-record` (verlustfreier Mitschnitt des Hauptstroms) in eine `.mkv`.
 *  - **RTSP / DASH**: **Encode-Copy** — ein zweiter mpv-Kern schreibt den Stream ohne Transcode
 *    in eine `.mkv`.
 * Die Dateiliste umfasst `mkv`- und `ts`-Dateien im Aufnahmeordner.
 *
 * Der aktive Zeitstempel ist **flüchtig** (App-Laufzeit).
 */
class LiveRecorder(private val graph: AppGraph) {
    private val dir: File = File(graph.dataDir, "recordings").also { it.mkdirs() }
    private val _active = MutableStateFlow<File?>(null)
    val active: StateFlow<File?> = _active.asStateFlow()

    /** Start-Zeitstempel der laufenden Aufnahme (flüchtig). */
    private val _startedAt = MutableStateFlow(0L)
    val startedAt: StateFlow<Long> = _startedAt.asStateFlow()

    /** Hochzähler bei Start/Stopp/Löschen — Auslöser zum Neuladen der Dateiliste. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Gewählte Methode der laufenden Aufnahme (steuert den Stopp). */
    private var method: RecordingMethod = RecordingMethod.STREAM_RECORD

    /** Job für Encode-Copy-Aufnahmen (null solange `stream-record` zuständig ist). */
    private var copyJob: CopyJob? = null

    val isRecording: Boolean get() = _active.value != null

    /**
     * Startet eine Aufnahme unter [channelName]; gibt den Zieldateipfad zurück. Eine bestehende
     * Aufnahme wird zuerst beendet.
     */
    fun start(player: MpvPlayer, channelName: String): File {
        // Ends any running recording with the method it was started with. This must run before
        // `method` is overwritten below.
        stop(player)
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ROOT).format(Date())
        // Each run of characters other than letters, digits, '.', '_' and '-' becomes one '_',
        // edge underscores are trimmed, and the length is capped at 50: "Das Erste HD" →
        // "Das_Erste_HD".
        val safe = channelName.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").trim('_').take(50)
        val base = safe.ifEmpty { "Aufnahme" }
        var file = File(dir, "${base}_$stamp.mkv")
        var n = 2
        // A second start in the same minute gets `_2`, `_3`, … instead of overwriting.
        while (file.exists()) file = File(dir, "${base}_${stamp}_${n++}.mkv")

        val url = player.getProperty("path")
        method = RecordingMethodPicker.forUrl(url)
        if (method == RecordingMethod.ENCODE_COPY && url != null) {
            val options = RecordingMethodPicker.encodeCopyOptions(
                outputPath = file.absolutePath,
                userAgent = player.getProperty("user-agent"),
                referrer = player.getProperty("referrer"),
                url = url,
            )
            copyJob = CopyJob(LibMpv.load(), url, options, onEnded = {
                // Quelle endete von selbst — Aufnahme freigeben.
                if (_active.value == file) {
                    _active.value = null
                    bump()
                }
            })
        } else {
            copyJob = null
            player.setProperty("stream-record", file.absolutePath)
        }
        _startedAt.value = System.currentTimeMillis()
        _active.value = file
        bump()
        copyJob?.start()
        return file
    }

    /** Stoppt die laufende Aufnahme (Datei wird so abgeschlossen). */
    fun stop(player: MpvPlayer?) {
        if (_active.value == null) return
        when (method) {
            RecordingMethod.STREAM_RECORD -> player?.setProperty("stream-record", "")
            RecordingMethod.ENCODE_COPY -> {
                // Waits at most STOP_TIMEOUT_MS, so the thread may still be finishing the file
                // when this returns.
                copyJob?.stopAndJoin()
                copyJob = null
            }
        }
        _active.value = null
        bump()
    }

    /** Alle Aufnahme-Dateien, neueste zuerst. */
    fun list(): List<File> =
        dir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("mkv", "ts") }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()

    /** Löscht eine Aufnahme — niemals die gerade laufende. */
    fun delete(file: File) {
        if (file == _active.value) return
        // Only files directly inside the recordings folder are deleted, compared by canonical
        // path. The version is bumped either way.
        if (file.parentFile?.canonicalPath == dir.canonicalPath) file.delete()
        bump()
    }

    /** Gesamter Speicherbedarf aller Aufnahmen in Bytes. */
    fun usedBytes(): Long = list().sumOf { it.length() }

    /** Öffnet den Aufnahmeordner im System-Dateimanager. */
    fun openFolder() {
        dir.mkdirs()
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(dir) }
    }

    private fun bump() {
        _version.value = _version.value + 1
    }

    /**
     * Eigener mpv-Kern für die Encode-Copy-Aufnahme. Abbruch über `stop`; endet die Datei nicht
     * binnen [STOP_TIMEOUT_MS], wird der Kern trotzdem zerstört.
     */
    private class CopyJob(
        private val lib: LibMpv,
        private val url: String,
        private val options: List<Pair<String, String>>,
        private val onEnded: () -> Unit,
    ) {
        /**
         * Written by the stopping thread, read by the copy thread.
         */
        @Volatile
        private var stopRequested = false
        /**
         * Daemon, so a running copy never keeps the JVM from exiting.
         */
        private val thread = Thread({ run() }, "c0re-record-copy").apply { isDaemon = true }

        fun start() {
            thread.start()
        }

        fun stopAndJoin() {
            stopRequested = true
            thread.join(STOP_TIMEOUT_MS)
        }

        private fun run() {
            LibMpv.ensureCNumericLocale()
            // Without a handle the job counts as ended at once.
            val h = lib.mpv_create() ?: run { onEnded(); return }
            try {
                for ((k, v) in options) lib.mpv_set_option_string(h, k, v)
                // Early returns still pass through finally, which destroys the core and reports
                // onEnded.
                if (lib.mpv_initialize(h) < 0) return
                if (lib.mpv_command(h, arrayOf("loadfile", url, null)) < 0) return
                var stopSent = false
                var stopDeadline = 0L
                while (true) {
                    // The half-second timeout bounds how long a stop request goes unnoticed.
                    val ev = lib.mpv_wait_event(h, 0.5)
                    when (ev?.getInt(0) ?: 0) {
                        // mpv-Ereignisse SHUTDOWN (1) und END_FILE (7)
                        1,
                        7 -> return
                        else -> {
                            if (stopRequested) {
                                if (!stopSent) {
                                    // `stop` is sent once. After that, up to STOP_TIMEOUT_MS is
                                    // allowed for END_FILE or SHUTDOWN before the core is
                                    // destroyed anyway.
                                    lib.mpv_command(h, arrayOf("stop", null))
                                    stopSent = true
                                    stopDeadline = System.currentTimeMillis() + STOP_TIMEOUT_MS
                                } else if (System.currentTimeMillis() > stopDeadline) {
                                    return
                                }
                            }
                        }
                    }
                }
            } finally {
                lib.mpv_terminate_destroy(h)
                // A requested stop reports nothing; only a source ending on its own calls onEnded.
                if (!stopRequested) onEnded()
            }
        }

        private companion object {
            const val STOP_TIMEOUT_MS = 8000L
        }
    }
}
