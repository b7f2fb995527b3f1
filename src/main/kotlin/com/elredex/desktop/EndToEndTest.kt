package com.elredex.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.application
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import com.elredex.core.model.ContentKind
import com.elredex.core.model.DownloadState
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.LiveRecorder
import com.elredex.desktop.app.Playback
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.PlayerState
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.MiniPlayerProbe
import com.elredex.desktop.ui.MiniPlayerWindow
import com.elredex.desktop.ui.PlaybackRequest
import com.elredex.desktop.ui.Texts
import com.sun.jna.Native
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * End-to-end media test. A test film is encoded with mpv itself and served over loopback HTTP
 * (a byte-range endpoint, an M3U playlist, a byte-range HLS playlist and a paced live stream).
 * The app graph resolves it into a [PlaybackRequest], and the test then checks:
 *
 * 1. playback with [RenderMode.Software] — resume at 5 s, playback, seek +5 s, frame counter,
 * 2. the same resume/seek flow with [RenderMode.Native] in a real embedded window,
 * 3. a download job whose file on disk must match the source byte for byte,
 * 4. the same download through the HLS playlist,
 * 5. a live recording with [LiveRecorder],
 * 6. Multi-View with two players rendering at once,
 * 7. a standalone [MiniPlayerWindow] in an always-on-top window.
 *
 * The result goes to stdout and optionally to a report file.
 */
object EndToEndTest {
    private const val WIDTH = 1280
    private const val HEIGHT = 720
    private const val DURATION_SEC = 20

    /** @return process exit code: 0 when everything passed, 1 otherwise. */
    fun run(reportFile: File?): Int {
        // Keep mpv's own log at warn level unless it was set explicitly.
        if (System.getProperty("c0re.mpvLog") == null) System.setProperty("c0re.mpvLog", "warn")

        val report = StringBuilder()
        fun log(line: String) {
            report.appendLine(line)
            println(line)
            System.out.flush()
            // The report file is rewritten after every line, so it shows progress while running.
            if (reportFile != null) runCatching { reportFile.writeText(report.toString()) }
        }

        val work = Files.createTempDirectory("c0re-e2e").toFile()
        var server: HttpServer? = null
        val ok = try {
            val lib = LibMpv.load()
            val media = File(work, "testfilm.mkv").also { encodeTestVideo(lib, it) }
            // At b=3000000 the expected size is about 7.5 MB, so this threshold only rejects an
            // encode that barely produced output.
            check(media.length() > 100_000) { "encoded file too small: ${media.length()}" }
            log("encoded: ${media.name} ${media.length()} bytes")

            server = serve(media)
            val base = "http://127.0.0.1:${server.address.port}"
            log("http server: $base")

            val graph = AppGraph(File(work, "data"))
            try {
                // Import the served playlist and pick the movie from it.
                val movie = runBlocking {
                    val id = graph.sourceSecrets.add(
                        SourceConfig(name = "E2E", type = SourceType.M3U, url = "$base/list.m3u")
                    )
                    check(graph.sync.sync(id)) { "sync failed: ${graph.sync.status.value}" }
                    graph.vod.recentlyAdded(ContentKind.MOVIE, 10).first().single()
                }
                log("synced movie: ${movie.title}")

                val request = runBlocking { Playback(graph).forMovie(movie, false) }
                checkNotNull(request) { "playback not resolvable" }
                log("resolved: ${request.url}")

                // Streaming part 1: mpv with its software renderer.
                val software = play(lib, RenderMode.Software, null, request.url, ::log)
                // Streaming part 2: real native window embedding.
                val native = playNative(lib, request.url, ::log)
                // Download + library storage.
                val fileDownload = download(graph, request, movie.sourceId, media, ::log)
                // HLS download: the same movie pulled through the byte-range playlist.
                val hlsRequest = request.copy(
                    url = "$base/hls.m3u8",
                    // A separate content key keeps this job apart from the file download above.
                    progress = request.progress?.copy(contentKey = "e2e-hls", persistentUrl = "$base/hls.m3u8")
                )
                log("[HLS-Download] start")
                val hlsDownload = download(graph, hlsRequest, movie.sourceId, media, ::log)
                // Recording while watching.
                log("[Aufnahme] start")
                val recording = record(lib, graph, "$base/live", ::log)
                // Multi-View: two independent renderers in parallel.
                val multi = multiView(lib, request.url, ::log)
                // Miniplayer: real compose window.
                val mini = miniPlayer(lib, request, ::log)
                // Every stage has already run before this line, so one failing check does not skip
                // the later stages. Only a thrown exception does.
                software && native && fileDownload && hlsDownload && recording && multi && mini
            } finally {
                graph.close()
            }
        } catch (t: Throwable) {
            // Any exception, including first() on an empty movie list, aborts every remaining
            // stage and fails the whole run.
            log("e2e failed: ${t::class.simpleName}: ${t.message}")
            false
        } finally {
            // The server stops before the temp directory is deleted, so no exchange is still
            // reading the media file when it disappears.
            server?.stop(0)
            (server?.executor as? ExecutorService)?.shutdownNow()
            work.deleteRecursively()
        }
        log(if (ok) "E2E OK" else "E2E FAILED")
        if (reportFile != null) runCatching { reportFile.writeText(report.toString()) }
        return if (ok) 0 else 1
    }

    // --- media creation ---------------------------------------------------------------------

    /**
     * Encodes a deterministic test film with a headless mpv instance: a `testsrc2` pattern at
     * 1280×720, 30 fps, 20 s, with a 440 Hz sine tone, written as Matroska with MPEG-4 video and
     * AAC audio.
     */
    private fun encodeTestVideo(lib: LibMpv, out: File) {
        // libmpv requires the C numeric locale, so this must run before mpv_create.
        LibMpv.ensureCNumericLocale()
        val h = lib.mpv_create() ?: error("mpv_create failed")
        try {
            // Options are set before mpv_initialize; their return codes are not checked, so a
            // rejected option only shows up later as an init or encode failure.
            listOf(
                "terminal" to "no", "config" to "no",
                "o" to out.absolutePath, "of" to "matroska",
                "ovc" to "mpeg4", "ovcopts" to "b=3000000",
                "oac" to "aac",
            ).forEach { (k, v) -> lib.mpv_set_option_string(h, k, v) }
            check(lib.mpv_initialize(h) >= 0) { "encoder init failed" }
            // Two labelled lavfi outputs: out0 is the video, out1 the audio. 20 s at 30 fps is 600
            // frames.
            val src = "av://lavfi:testsrc2=size=${WIDTH}x$HEIGHT:rate=30:duration=$DURATION_SEC" +
                "[out0];sine=frequency=440:duration=$DURATION_SEC[out1]"
            // The argument array is null-terminated, as the C command API expects.
            check(lib.mpv_command(h, arrayOf("loadfile", src, null)) >= 0) { "encoder loadfile failed" }
            val deadline = System.currentTimeMillis() + 120_000
            while (System.currentTimeMillis() < deadline) {
                // A 1 s wait timeout returns null when nothing happened, so the deadline is
                // re-checked at least once per second.
                val ev = lib.mpv_wait_event(h, 1.0) ?: continue
                when (ev.getInt(0L)) {
                    // Returning here still runs the finally block, so the output file is finished
                    // when mpv_terminate_destroy tears down the encoder.
                    7 -> return // MPV_EVENT_END_FILE
                }
            }
            error("encoding timed out")
        } finally {
            lib.mpv_terminate_destroy(h)
        }
    }

    // --- player run: resume, playback, seek --------------------------------------------------

    /** @return true when resume, playback, seek and rendering all checked out. */
    private fun play(
        lib: LibMpv, mode: RenderMode, windowId: Long?, url: String,
        log: (String) -> Unit,
    ): Boolean {
        return MpvPlayer(lib, mode, windowId, audioOutput = "null").use { player ->
            // A small surface, so every frame mpv reports is scaled and drawn into it.
            player.softwareRenderer?.setSurfaceSize(640, 360)
            // There is no UI in this run; a repeating draw tick keeps the software renderer
            // painting during playback.
            val uiTick = player.softwareRenderer?.let { r ->
                Thread {
                    while (!Thread.currentThread().isInterrupted) {
                        r.onFrameDrawn()
                        try {
                            Thread.sleep(16)
                        } catch (e: InterruptedException) {
                            break
                        }
                    }
                }.apply { isDaemon = true; start() }
            }
            // Resume at 5 s; the native path gets more time to start.
            player.load(url, null, null, 5.0)
            // The native path gets 60 s instead of 20 s to reach the resume position.
            val startBudget = if (mode == RenderMode.Native) 60_000L else 20_000L
            val resumed = waitFor(player, startBudget) { it.loaded && it.positionSec >= 5.0 && it.videoSize != null }
            // Let the first frames drain before the rate measurement starts.
            drain(player)
            val before = player.state.value
            val framesAtResumeStart = player.softwareRenderer?.frameNumber ?: 0L
            Thread.sleep(3_000)
            // The divisor 3.0 matches the 3,000 ms sleep above; it gives frames per second of
            // renderer output.
            val renderedFps = ((player.softwareRenderer?.frameNumber ?: 0L) - framesAtResumeStart) / 3.0
            drain(player)
            val playing = player.state.value
            player.seekRelative(5)
            // Seek counts as done once the position is at least 4 s past the one before.
            val seekBudget = if (mode == RenderMode.Native) 30_000L else 10_000L
            // The target is based on the position captured before seekRelative, so playback during
            // the wait also counts toward the 4 s.
            val seeked = waitFor(player, seekBudget) { it.positionSec >= playing.positionSec + 4.0 }
            drain(player)
            val end = player.state.value
            val totalFrames = player.softwareRenderer?.frameNumber
            uiTick?.interrupt()

            log(buildString {
                append("[$mode] start=${"%.1f".format(before.positionSec)}s playing=${"%.1f".format(playing.positionSec)}s ")
                append("seeked=${"%.1f".format(end.positionSec)}s duration=${"%.1f".format(end.durationSec)}s ")
                append("video=${end.videoSize} audio=${end.audioTrack} fps=${end.fps} hwdec=${end.hwdec} ")
                append("shownFps=${"%.1f".format(renderedFps)} frames=${totalFrames ?: "-"} ")
                append("(${player.softwareRenderer?.stats ?: "-"}) dropped=${end.droppedFrames} error=${end.error ?: "-"}")
            })
            val checks = buildMap {
                put("resumed at 5 s", resumed)
                // After a 3 s sleep, anything over 0.5 s of progress counts as advancing.
                put("advancing", playing.positionSec > before.positionSec + 0.5)
                put("seek +5 s", seeked)
                put("resolution ${WIDTH}×$HEIGHT", end.videoSize == "${WIDTH}×$HEIGHT")
                // This accepts 19.0 to 21.0 s.
                put("duration ≈ $DURATION_SEC s", end.durationSec in (DURATION_SEC - 1.0)..(DURATION_SEC + 1.0))
                put("audio track", end.audioTrack != null && end.audioTrack != "no")
                // The frame counter only exists for the software path.
                put("software output ≥ 20 fps", totalFrames == null || renderedFps >= 20.0)
                put("few dropped frames", end.droppedFrames < 30)
            }
            checks.forEach { (name, pass) -> log("[$mode]   ${if (pass) "ok  " else "FAIL"} $name") }
            // mpv's recent log is dumped only when some check failed.
            if (checks.values.any { !it }) player.recentLog().forEach { log("[$mode]   mpv $it") }
            checks.values.all { it }
        }
    }

    /**
     * Native render mode needs a real platform component (wid): a heavyweight Canvas embedded in a
     * small helper window, on which the full resume/play/seek sequence runs.
     */
    private fun playNative(lib: LibMpv, url: String, log: (String) -> Unit): Boolean {
        val canvas = Canvas().apply { background = Color.BLACK }
        var frame: Frame? = null
        SwingUtilities.invokeAndWait {
            frame = Frame("ElreDex E2E").apply {
                layout = BorderLayout()
                add(canvas, BorderLayout.CENTER)
                setSize(640, 360)
                isVisible = true
            }
        }
        return try {
            val deadline = System.currentTimeMillis() + 5_000
            // A native component ID exists only once the canvas has a peer, so this waits until it
            // is displayable, for at most 5 s.
            while (!canvas.isDisplayable && System.currentTimeMillis() < deadline) Thread.sleep(50)
            play(lib, RenderMode.Native, Native.getComponentID(canvas), url, log)
        } finally {
            // play() has already closed the player through use, so the window goes away only after
            // mpv has released the embedded canvas.
            SwingUtilities.invokeAndWait { frame?.dispose() }
        }
    }

    // --- download ----------------------------------------------------------------------------

    /**
     * Downloads the movie through the real engine and checks the bytes on disk against the
     * encoded source file.
     */
    private fun download(
        graph: AppGraph, request: PlaybackRequest, sourceId: Long, movie: File,
        log: (String) -> Unit,
    ): Boolean {
        val downloads = DownloadManager(graph)
        val jobId = downloads.start(request, sourceId, "Film")
        if (jobId == null) {
            log("[Download] FAIL start"); return false
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            val state = downloads.items.value.find { it.id == jobId }?.state
            // On timeout the loop just ends, and the file check below decides the result.
            if (state == DownloadState.COMPLETED || state == DownloadState.FAILED) break
            Thread.sleep(200)
        }
        val file = request.progress?.let { downloads.localFileFor(it.contentKey) }
        // Comparing lengths first avoids reading both files into memory when the sizes already
        // differ.
        val ok = file != null && file.length() == movie.length() &&
            file.readBytes().contentEquals(movie.readBytes())
        log("[Download] ${if (ok) "ok  " else "FAIL"} ${file?.length() ?: 0} / ${movie.length()} bytes")
        return ok
    }

    // --- live recording ----------------------------------------------------------------------

    /**
     * Watches the live stream, records it with the real [LiveRecorder] for about four seconds and
     * checks that the finished file exceeds 100 000 bytes. mpv's recent log lines are passed on
     * while recording.
     */
    private fun record(lib: LibMpv, graph: AppGraph, url: String, log: (String) -> Unit): Boolean {
        val recorder = LiveRecorder(graph)
        return MpvPlayer(lib, RenderMode.Software, null, audioOutput = "null").use { player ->
            player.softwareRenderer?.setSurfaceSize(640, 360)
            player.load(url)
            // The result is ignored; recording starts even if playback never came up, and the size
            // check then fails.
            waitFor(player, 15_000) { it.loaded && it.positionSec > 0.5 }
            var mpvLogShown = 0
            fun flushLog() {
                val lines = player.recentLog()
                // Only lines added since the last call are printed: with 12 lines and 9 shown, the
                // last 3 are logged. If the log shrank, nothing is printed.
                lines.takeLast((lines.size - mpvLogShown).coerceAtLeast(0)).forEach { log("[Aufnahme] mpv $it") }
                mpvLogShown = lines.size
            }
            flushLog()
            log("[Aufnahme] setting stream-record")
            val file = recorder.start(player, "E2E Sender")
            // Keep the renderer drawing while the recording runs.
            repeat(40) { player.softwareRenderer?.onFrameDrawn(); Thread.sleep(100); flushLog() }
            val active = player.getProperty("stream-record")
            log("[Aufnahme] stream-record=$active exists=${file.exists()} size=${file.length()} " +
                    "error=${player.state.value.error ?: "-"} pos=${"%.1f".format(player.state.value.positionSec)}")
            // Stop, then give the file time to be written out.
            recorder.stop(player)
            val done = System.currentTimeMillis() + 5_000
            // This waits up to 5 s for the first bytes on disk, then 300 ms more for the rest to
            // be written.
            while (file.length() == 0L && System.currentTimeMillis() < done) Thread.sleep(100)
            Thread.sleep(300)
            val ok = file.isFile && file.length() > 100_000
            log("[Aufnahme] ${if (ok) "ok  " else "FAIL"} ${file.name} ${file.length()} bytes")
            ok
        }
    }

    // --- Multi-View --------------------------------------------------------------------------

    /**
     * Runs two independent renderers in parallel against the same local stream; only the first
     * one plays sound. Success = every tile renders at least 15 fps.
     */
    private fun multiView(lib: LibMpv, url: String, log: (String) -> Unit): Boolean {
        val n = 2
        val players = List(n) { MpvPlayer(lib, RenderMode.Software, null, audioOutput = "null") }
        try {
            players.forEachIndexed { i, p ->
                p.softwareRenderer?.setSurfaceSize(640, 360)
                // Only the first tile keeps its sound; the others are muted.
                if (i > 0) p.setProperty("mute", "yes")
                p.load(url)
            }
            // Load results are ignored here; a tile that never loads shows up as a low fps value.
            players.forEach { p -> waitFor(p, 15_000) { it.loaded } }
            // Drive all renderers at a fixed pace for 3 s (200 × 15 ms) and count their frames.
            val framesAtStart = players.map { it.softwareRenderer?.frameNumber ?: 0L }
            // 200 × 15 ms is nominally 3 s; the draw calls add time, so the real window is
            // slightly longer.
            repeat(200) {
                players.forEach { it.softwareRenderer?.onFrameDrawn() }
                Thread.sleep(15)
            }
            val fps = players.mapIndexed { i, p ->
                ((p.softwareRenderer?.frameNumber ?: 0L) - framesAtStart[i]) / 3.0
            }
            val ok = fps.all { it >= 15.0 }
            log("[Multi-View] ${if (ok) "ok  " else "FAIL"} fps je Kachel: ${fps.joinToString { "%.1f".format(it) }}")
            return ok
        } finally {
            players.forEach { it.close() }
        }
    }

    // --- Miniplayer --------------------------------------------------------------------------

    /**
     * Opens the real [MiniPlayerWindow] in a compose application on its own thread. Success: the
     * always-on-top window is visible, playback advances and the UI draws frames in it.
     */
    private fun miniPlayer(lib: LibMpv, request: PlaybackRequest, log: (String) -> Unit): Boolean {
        val open = mutableStateOf(true)
        val ui = Thread {
            // Closing the last window must not end the process that is running the test.
            application(exitProcessOnExit = false) {
                if (open.value) C0reTheme(C0reThemeMode.DARK) {
                    MiniPlayerWindow(request, Result.success(lib), Texts(), onClose = { open.value = false }, onExpand = {})
                }
            }
        }.apply { isDaemon = true; start() }
        return try {
            var window: Window? = null
            val deadline = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < deadline) {
                // Ready means both the always-on-top window was found and the mini player reports
                // loaded.
                val ready = window != null && MiniPlayerProbe.player?.state?.value?.loaded == true
                if (ready) break
                // The test frame from the native run is not always on top, so only the mini player
                // window matches.
                window = Window.getWindows().firstOrNull { it.isShowing && it.isAlwaysOnTop }
                Thread.sleep(100)
            }
            val p = MiniPlayerProbe.player
            val p0 = p?.state?.value?.positionSec ?: 0.0
            val f0 = p?.softwareRenderer?.frameNumber ?: 0L
            Thread.sleep(3_000)
            val p1 = p?.state?.value?.positionSec ?: 0.0
            val f1 = p?.softwareRenderer?.frameNumber ?: 0L
            val checks = mapOf(
                "window visible + always on top" to (window != null),
                "playback advancing" to (p1 > p0 + 1.0),
                "UI draws frames (≥ 30 in 3 s)" to (f1 - f0 >= 30),
            )
            log("[Miniplayer] window=${window?.let { "${it.width}×${it.height}" } ?: "-"} " +
                "pos ${"%.1f".format(p0)}→${"%.1f".format(p1)} frames ${f1 - f0}")
            checks.forEach { (name, ok) -> log("[Miniplayer]   ${if (ok) "ok  " else "FAIL"} $name") }
            checks.values.all { it }
        } finally {
            open.value = false // closes the window, letting the application thread end
            // The join is bounded; the daemon flag lets the JVM exit even if the UI thread hangs.
            ui.join(5_000)
        }
    }

    // --- helpers -----------------------------------------------------------------------------

    private fun waitFor(player: MpvPlayer, timeoutMs: Long, condition: (PlayerState) -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            player.softwareRenderer?.onFrameDrawn() // pace this harness without a UI loop
            if (condition(player.state.value)) return true
            Thread.sleep(50)
        }
        return false
    }

    /**
     * 10 × 30 ms is about 300 ms of draw ticks.
     */
    private fun drain(player: MpvPlayer) = repeat(10) { player.softwareRenderer?.onFrameDrawn(); Thread.sleep(30) }

    /**
     * Serves the test playlist, the media file, an HLS playlist over it and a live stream on
     * loopback. The media endpoint supports byte ranges, so the demuxer can seek.
     */
    private fun serve(media: File): HttpServer {
        // Port 0 picks a free ephemeral port, which is read back from server.address wherever URLs
        // are built.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/list.m3u") { ex ->
            val body = "#EXTM3U\n" +
                "#EXTINF:-1 group-title=\"Filme\",C0re Testfilm (2026)\n" +
                "http://127.0.0.1:${server.address.port}/${media.name}\n"
            respond(ex, 200, body.toByteArray(), "audio/x-mpegurl")
        }
        server.createContext("/${media.name}") { ex -> serveRange(ex, media) }
        // VOD HLS via byte ranges: the file is cut into three segments of about equal size.
        server.createContext("/hls.m3u8") { ex ->
            val total = media.length()
            // For example, a total of 7,500,001 bytes gives segment lengths of 2,500,000,
            // 2,500,000 and 2,500,001 at offsets 0, 2,500,000 and 5,000,000. The last segment
            // takes the remainder, so the lengths always sum to the file size.
            val part = total / 3
            val lens = listOf(part, part, total - 2 * part)
            val body = buildString {
                // EXT-X-BYTERANGE needs playlist version 4 or higher. The target duration of 10
                // must not be below any segment's EXTINF (7.0), and 3 × 7.0 s roughly covers the
                // 20 s film.
                append("#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n")
                var off = 0L
                for (len in lens) {
                    // The segment URI is relative, so it resolves against the playlist URL to the
                    // media endpoint, which answers the byte ranges.
                    append("#EXTINF:7.0,\n#EXT-X-BYTERANGE:$len@$off\n${media.name}\n")
                    off += len
                }
                append("#EXT-X-ENDLIST\n")
            }
            respond(ex, 200, body.toByteArray(), "application/vnd.apple.mpegurl")
        }
        // Live endpoint: streams the file paced at about real time, without Content-Length.
        server.createContext("/live") { ex -> serveLive(ex, media) }
        // Without an executor, HttpServer handles every exchange on its single dispatcher thread.
        // The paced live stream would then block all other requests for about 20 s, and Multi-View
        // opens two connections at once.
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        return server
    }

    private fun serveRange(ex: HttpExchange, file: File) {
        val length = file.length()
        val range = ex.requestHeaders.getFirst("Range")
            ?.removePrefix("bytes=")?.split("-")
        val start = range?.getOrNull(0)?.toLongOrNull() ?: 0
        // "bytes=1000-" splits into "1000" and "", so end falls back to the last byte. An explicit
        // end past the file is clamped to length - 1.
        val end = (range?.getOrNull(1)?.toLongOrNull() ?: (length - 1)).coerceAtMost(length - 1)
        ex.responseHeaders.apply {
            add("Accept-Ranges", "bytes")
            add("Content-Type", "video/x-matroska")
            if (range != null) add("Content-Range", "bytes $start-$end/$length")
        }
        val count = end - start + 1
        try {
            // The status is 206 only when a Range header came in; otherwise the whole file is sent
            // with 200.
            ex.sendResponseHeaders(if (range != null) 206 else 200, count)
            if (ex.requestMethod != "HEAD") {
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(start)
                    val buf = ByteArray(65536)
                    var left = count
                    ex.responseBody.use { out ->
                        while (left > 0) {
                            val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                            // If the file yields fewer bytes than announced, the loop stops
                            // instead of spinning.
                            if (n < 0) break
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // client closed mid-transfer
        } finally {
            // The exchange is closed even after an IOException, so the worker thread is freed for
            // the next request.
            ex.close()
        }
    }

    /** Streams [file] at roughly real time, without Content-Length (open-ended live stream). */
    private fun serveLive(ex: HttpExchange, file: File) {
        try {
            // At 3 Mbit/s for 20 s the film is about 7.5 MB, which gives about 375,000 B/s and a
            // 37,500-byte buffer per 100 ms tick. The floor of 65,536 B/s keeps the buffer at
            // least 6,553 bytes for very small files.
            val bytesPerSecond = (file.length() / DURATION_SEC).coerceAtLeast(65536)
            ex.responseHeaders.add("Content-Type", "video/x-matroska")
            ex.sendResponseHeaders(200, 0) // 0 = chunked, no length
            ex.responseBody.use { out ->
                FileInputStream(file).use { input ->
                    val buf = ByteArray((bytesPerSecond / 10).toInt())
                    // The loop ends at end of file, so this "live" stream runs out after roughly
                    // DURATION_SEC seconds.
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        out.flush()
                        Thread.sleep(100) // a tenth of a second's worth per tick
                    }
                }
            }
        } catch (_: IOException) {
            // client went away (recording stopped)
        } finally {
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
