package com.elredex.desktop.app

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
 * Live-Aufnahme: mpv's `stream-record` schreibt den laufenden Stream in eine MKV im
 * Ordner `recordings`. Jede Aufnahme bekommt eine eigene Datei; existiert der Name
 * schon, wird ein Zähler angehängt.
 */
class LiveRecorder(private val graph: AppGraph) {
    private val dir = File(graph.dataDir, "recordings").apply { mkdirs() }

    private val _active = MutableStateFlow<File?>(null)
    val active: StateFlow<File?> = _active.asStateFlow()

    private val _startedAt = MutableStateFlow(0L)
    val startedAt: StateFlow<Long> = _startedAt.asStateFlow()

    private val _version = MutableStateFlow(0)

    /** Zählt Änderungen an Liste/Tabellendaten mit, damit die UI invalidiert. */
    val version: StateFlow<Int> = _version.asStateFlow()

    val isRecording: Boolean get() = _active.value != null

    /**
     * Any running recording is stopped first, so at most one file is active.
     */
    fun start(player: MpvPlayer, channelName: String): File {
        // Schon eine Aufnahme läuft? Erst sauber abschließen, dann die nächste starten.
        stop(player)
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ROOT).format(Date())
        // Each run of characters other than letters, digits, dot, underscore or dash becomes one
        // underscore, so "Das Erste HD!" becomes "Das_Erste_HD". An empty result falls back to
        // "Aufnahme".
        val base = channelName.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").trim('_').take(50)
            .ifEmpty { "Aufnahme" }
        var file = File(dir, "${base}_$stamp.mkv")
        var n = 2
        // The stamp has minute precision, so a restart in the same minute appends _2, _3 and so
        // on.
        while (file.exists()) { file = File(dir, "${base}_${stamp}_$n.mkv"); n++ }
        player.setProperty("stream-record", file.absolutePath)
        _startedAt.value = System.currentTimeMillis()
        _active.value = file
        bump()
        return file
    }

    fun stop(player: MpvPlayer?) {
        if (_active.value == null) return
        // An empty path makes mpv stop recording. With a null player only the state is cleared.
        player?.setProperty("stream-record", "")
        _active.value = null
        bump()
    }

    /** Alle Aufnahmen, neueste zuerst. */
    fun list(): List<File> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.lowercase() in setOf("mkv", "ts") }
            .sortedByDescending { it.lastModified() }

    fun delete(file: File) {
        // Die laufende Aufnahme nicht löschen (in sie wird noch geschrieben).
        if (file == _active.value) return
        // Only files directly inside the recordings folder are deleted. The version is bumped
        // either way.
        if (file.parentFile?.canonicalPath == dir.canonicalPath) file.delete()
        bump()
    }

    fun usedBytes(): Long = list().sumOf { it.length() }

    fun openFolder() {
        dir.mkdirs()
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(dir) }
    }

    private fun bump() {
        _version.value = _version.value + 1
    }
}
