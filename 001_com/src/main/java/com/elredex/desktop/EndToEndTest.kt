/*
 * Runs a self-contained end-to-end check of the desktop player stack against libmpv. It first
 * encodes a test clip with mpv's own encoder. It then serves that clip from a loopback HTTP server
 * as an M3U playlist, as a range-capable file and as a throttled live stream. After syncing the
 * playlist into a fresh AppGraph, it exercises playback, download, recording, multi-view and the
 * mini player in a fixed order; later stages reuse the synced movie and its resolved
 * PlaybackRequest. Each stage returns a Boolean and writes ok/FAIL lines through one shared log
 * lambda. The polling helpers keep calling onFrameDrawn, standing in for a UI.
 */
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
 * End-to-end check against libmpv: encodes a test video with mpv itself, serves it
 * over a loopback HTTP server and runs the app's sync, playback (software and native),
 * download, recording, multi-view and mini player paths against it.
 * [run] returns 0 when every check passes, otherwise 1.
 */
internal object EndToEndTest {

    private const val WIDTH = 1280
    private const val HEIGHT = 720
    private const val DURATION_SEC = 20

    fun run(reportFile: File?): Int {
        // Defaults mpv logging to warn only when no level is set, so a value the caller passes as
        // a system property wins.
        if (System.getProperty("c0re.mpvLog") == null) {
            System.setProperty("c0re.mpvLog", "warn")
        }

        val report = StringBuilder()
        // Each line goes to stdout and the StringBuilder, and the whole report is rewritten to
        // reportFile after every line. A hang or crash therefore still leaves the lines written so
        // far on disk; write failures are swallowed.
        val log: (String) -> Unit = { line ->
            report.appendLine(line)
            println(line)
            System.out.flush()
            if (reportFile != null) {
                runCatching { reportFile.writeText(report.toString()) }
            }
        }

        val work = Files.createTempDirectory("c0re-e2e").toFile()
        var server: HttpServer? = null
        // Any Throwable from a stage, including check, checkNotNull and error calls, lands in the
        // catch below and turns the overall result into false.
        val ok: Boolean = try {
            val lib = LibMpv.load()
            val media = File(work, "testfilm.mkv").also { encodeTestVideo(lib, it) }
            // The encoder targets 3 000 000 bit/s over 20 s, roughly 7.5 MB, so output under 100
            // 000 bytes means the encode stopped early.
            check(media.length() > 100_000) { "encoded file too small: ${media.length()}" }
            log("encoded: ${media.name} ${media.length()} bytes")

            server = serve(media)
            // Port 0 was requested in serve, so the port actually bound is read back from the
            // server address.
            val base = "http://127.0.0.1:${server.address.port}"
            log("http server: $base")

            val graph = AppGraph(File(work, "data"))
            try {
                // Adds the M3U source, syncs it from the loopback server and fetches the one movie
                // it yields. single() throws if recentlyAdded returns no entries or more than one.
                val movie = runBlocking {
                    val id = graph.sourceSecrets.add(
                        SourceConfig(name = "E2E", type = SourceType.M3U, url = "$base/list.m3u")
                    )
                    check(graph.sync.sync(id)) { "sync failed: ${graph.sync.status.value}" }
                    graph.vod.recentlyAdded(ContentKind.MOVIE, 10).first().single()
                }
                log("synced movie: ${movie.title}")

                // The resolved request's url is what every later playback stage loads; null means
                // the movie could not be resolved.
                val request = runBlocking { Playback(graph).forMovie(movie, false) }
                checkNotNull(request) { "playback not resolvable" }
                log("resolved: ${request.url}")
                val software = play(lib, RenderMode.Software, null, request.url, log)
                val native = playNative(lib, request.url, log)
                val download = download(graph, request, movie.sourceId, media, log)
                log("[Aufnahme] start")
                val record = record(lib, graph, "$base/live", log)
                val multi = multiView(lib, request.url, log)
                val mini = miniPlayer(lib, request, log)
                // Every stage has already run by this point; the && only combines their results,
                // so one failing stage does not skip the later ones.
                software && native && download && record && multi && mini
            } finally {
                graph.close()
            }
        } catch (t: Throwable) {
            log("e2e failed: ${t::class.simpleName}: ${t.message}")
            false
        } finally {
            // stop(0) does not wait for open exchanges, and the pool set in serve is not shut down
            // by stop, so it is shut down here.
            server?.stop(0)
            (server?.executor as? ExecutorService)?.shutdownNow()
            // Removes the encoded clip and the AppGraph data directory on every outcome.
            work.deleteRecursively()
        }

        log(if (ok) "E2E OK" else "E2E FAILED")
        if (reportFile != null) {
            runCatching { reportFile.writeText(report.toString()) }
        }
        return if (ok) 0 else 1
    }

    /** mpv's encoder writes a Matroska with testsrc2-video + sine audio. */
    private fun encodeTestVideo(lib: LibMpv, out: File) {
        LibMpv.ensureCNumericLocale()
        val h = lib.mpv_create() ?: error("mpv_create failed")
        try {
            // These options are applied before mpv_initialize: no terminal output or user config,
            // and output written to out as Matroska with mpeg4 video and AAC audio. Return codes
            // of mpv_set_option_string are ignored.
            for ((k, v) in listOf(
                "terminal" to "no",
                "config" to "no",
                "o" to out.absolutePath,
                "of" to "matroska",
                "ovc" to "mpeg4",
                "ovcopts" to "b=3000000",
                "oac" to "aac",
            )) lib.mpv_set_option_string(h, k, v)

            check(lib.mpv_initialize(h) >= 0) { "encoder init failed" }
            // The lavfi graph has two labelled outputs: out0 is a 1280×720 30 fps test pattern and
            // out1 a 440 Hz sine. Both last 20 s, so the file ends by itself. The trailing null
            // terminates the argument array.
            lib.mpv_command(h, arrayOf(
                "loadfile",
                "av://lavfi:testsrc2=size=${WIDTH}x$HEIGHT:rate=30:duration=$DURATION_SEC" +
                    "[out0];sine=frequency=440:duration=$DURATION_SEC[out1]",
                null,
            )) >= 0 || error("encoder loadfile failed")

            // Polls events with a 1 s timeout for up to 120 s; a null event just loops again.
            val deadline = System.currentTimeMillis() + 120_000
            while (System.currentTimeMillis() < deadline) {
                val event = lib.mpv_wait_event(h, 1.0) ?: continue
                // The first int of the event struct is the event id; returning on END_FILE leaves
                // the handle to the finally block.
                when (event.getInt(0L)) {
                    7 -> return  // MPV_EVENT_END_FILE
                }
            }
            error("encoding timed out")
        } finally {
            // Runs on success, failure and timeout alike, so the encoder handle is always
            // destroyed.
            lib.mpv_terminate_destroy(h)
        }
    }

    /**
     * Sets a surface size and starts a fake UI thread, then loads the url with start value 5.0. It
     * waits until playback is past 5 s with a known video size and measures three seconds of
     * playback. Finally it seeks +5 s and evaluates all checks; use closes the player on every
     * path.
     */
    private fun play(lib: LibMpv, mode: RenderMode, windowId: Long?, url: String, log: (String) -> Unit): Boolean =
        MpvPlayer(lib, mode, windowId, hwdec = "null").use { player ->
            // No UI sets a surface size here, so give the renderer one.
            player.softwareRenderer?.setSurfaceSize(640, 360)

            // Stands in for the UI: reports a drawn frame every 16 ms until interrupted.
            val ui = player.softwareRenderer?.let { renderer ->
                Thread {
                    while (!Thread.currentThread().isInterrupted) {
                        renderer.onFrameDrawn()
                        try {
                            Thread.sleep(16)
                        } catch (_: InterruptedException) {
                            break
                        }
                    }
                }.apply { isDaemon = true; start() }
            }

            // The 5.0 passed here pairs with the positionSec >= 5.0 condition and the "resumed at
            // 5 s" check below.
            player.load(url, null, null, 5.0)

            val started = waitFor(player, 20_000) {
                it.loaded && it.positionSec >= 5.0 && it.videoSize != null
            }
            drain(player)
            val afterStart = player.state.value
            // Frame baseline; it is 0 when there is no software renderer, as in native mode.
            val framesBefore = player.softwareRenderer?.frameNumber ?: 0

            // Measure position and drawn frames over three seconds.
            Thread.sleep(3_000)
            // Frames over three seconds; 75 new frames give 25.0 fps. The UI thread reports a
            // frame about every 16 ms, so about 62 is the ceiling here.
            val shownFps = ((player.softwareRenderer?.frameNumber ?: 0) - framesBefore) / 3.0
            drain(player)
            val playing = player.state.value

            player.seekRelative(5)
            // Allows a one-second tolerance: from 8.2 s, the seek passes once the position reaches
            // 12.2 s.
            val seeked = waitFor(player, 10_000) { it.positionSec >= playing.positionSec + 4.0 }
            drain(player)
            val end = player.state.value
            val frames = player.softwareRenderer?.frameNumber
            ui?.interrupt()

            log(
                "[$mode] start=${"%.1f".format(afterStart.positionSec)}s " +
                    "playing=${"%.1f".format(playing.positionSec)}s seeked=${"%.1f".format(end.positionSec)}s " +
                    "duration=${"%.1f".format(end.durationSec)}s video=${end.videoSize} audio=${end.audioTrack} " +
                    "fps=${end.fps} hwdec=${end.hwdec} shownFps=${"%.1f".format(shownFps)} " +
                    "frames=${frames ?: "-"} (${player.softwareRenderer?.stats ?: "-"}) " +
                    "dropped=${end.droppedFrames} error=${end.error ?: "-"}",
            )
            // mapOf keeps insertion order, so the ok/FAIL lines come out in this order.
            val checks = mapOf(
                "resumed at 5 s" to started,
                "advancing" to (playing.positionSec > afterStart.positionSec + 0.5),
                "seek +5 s" to seeked,
                "resolution ${WIDTH}×$HEIGHT" to (end.videoSize == "${WIDTH}×$HEIGHT"),
                "duration ≈ $DURATION_SEC s" to (end.durationSec in (DURATION_SEC - 1.0)..(DURATION_SEC + 1.0)),
                "audio track" to (end.audioTrack != null && end.audioTrack != "no"),
                // `frames` is null when there is no software renderer.
                "software output ≥ 20 fps" to (frames == null || shownFps >= 20.0),
                "few dropped frames" to (end.droppedFrames < 30),
            )
            for ((name, pass) in checks) log("[$mode]   ${if (pass) "ok  " else "FAIL"} $name")
            // Only on a failure is mpv's recent log dumped, to help explain it.
            if (!checks.values.all { it }) {
                player.recentLog().forEach { log("[$mode]   mpv $it") }
            }
            checks.values.all { it }
        }

    /** Plays into an AWT canvas, handing its native window id to mpv. */
    private fun playNative(lib: LibMpv, url: String, log: (String) -> Unit): Boolean {
        // A var, because it is assigned inside the EDT lambda and read again in finally.
        var frame: Frame? = null
        val canvas = Canvas().apply { background = Color.BLACK }
        // invokeAndWait builds and shows the frame on the event thread before this thread
        // continues.
        SwingUtilities.invokeAndWait {
            frame = Frame("ElreDex E2E").apply {
                layout = BorderLayout()
                add(canvas, BorderLayout.CENTER)
                setSize(640, 360)
                isVisible = true
            }
        }
        try {
            val deadline = System.currentTimeMillis() + 5_000
            // getComponentID needs the canvas to have a native peer. This waits up to 5 s for it,
            // then proceeds anyway.
            while (!canvas.isDisplayable && System.currentTimeMillis() < deadline) Thread.sleep(50)
            return play(lib, RenderMode.Native, Native.getComponentID(canvas), url, log)
        } finally {
            // play has already closed the player through use, so the window goes away only after
            // mpv has released it.
            SwingUtilities.invokeAndWait { frame?.dispose() }
        }
    }

    /**
     * Downloads the resolved stream through a fresh DownloadManager and checks that
     * the local file matches the original byte for byte.
     */
    private fun download(
        graph: AppGraph, request: PlaybackRequest, sourceId: Long, original: File, log: (String) -> Unit,
    ): Boolean {
        // A fresh manager, so its items list holds only this download.
        val manager = DownloadManager(graph)
        val id = manager.start(request, sourceId, "Film")
        if (id == null) {
            log("[Download] FAIL start")
            return false
        }
        // Polls every 200 ms for up to 60 s until COMPLETED or FAILED. On timeout, the byte
        // comparison below decides the result.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            val state = manager.items.value.find { it.id == id }?.state
            if (state == DownloadState.COMPLETED || state == DownloadState.FAILED) break
            Thread.sleep(200)
        }
        // The local file is looked up by the request's progress contentKey; a request without
        // progress yields null and fails.
        val local = request.progress?.let { manager.localFileFor(it.contentKey) }
        // Lengths are compared first, so both files are read into memory only when their sizes
        // match.
        val ok = local != null && local.length() == original.length() &&
            local.readBytes().contentEquals(original.readBytes())
        log("[Download] ${if (ok) "ok  " else "FAIL"} ${local?.length() ?: 0} / ${original.length()} bytes")
        return ok
    }

    /**
     * Records the live stream through LiveRecorder for about four seconds and checks
     * that a nontrivial file is written. New mpv log lines are passed to the log meanwhile.
     */
    private fun record(lib: LibMpv, graph: AppGraph, url: String, log: (String) -> Unit): Boolean {
        val recorder = LiveRecorder(graph)
        return MpvPlayer(lib, RenderMode.Software, null, hwdec = "null").use { player ->
            player.softwareRenderer?.setSurfaceSize(640, 360)
            player.load(url)
            // The result is ignored; recording is attempted even if playback never started.
            waitFor(player, 15_000) { it.loaded && it.positionSec > 0.5 }
            var logged = 0
            // logged counts lines already forwarded, so only new ones go out: with 12 lines and 9
            // logged, the last 3 are sent. maxOf keeps the count at 0 if the buffer shrank.
            fun flushLog() {
                val lines = player.recentLog()
                lines.takeLast(maxOf(lines.size - logged, 0)).forEach { log("[Aufnahme] mpv $it") }
                logged = lines.size
            }
            flushLog()
            log("[Aufnahme] setting stream-record")
            val file = recorder.start(player, "E2E Sender")
            // 40 rounds of 100 ms give about four seconds of recording. Each round reports a frame
            // and forwards new mpv log lines.
            repeat(40) { player.softwareRenderer?.onFrameDrawn(); Thread.sleep(100); flushLog() }
            val reported = player.getProperty("stream-record")
            log("[Aufnahme] stream-record=$reported exists=${file.exists()} size=${file.length()} " +
                "error=${player.state.value.error ?: "-"} pos=${"%.1f".format(player.state.value.positionSec)}")
            recorder.stop(player)
            // Wait briefly for the recording to reach the disk.
            val deadlineFile = System.currentTimeMillis() + 5_000
            // Waits up to 5 s for the file to become non-empty, then 300 ms more for the remaining
            // writes.
            while (file.length() == 0L && System.currentTimeMillis() < deadlineFile) Thread.sleep(100)
            Thread.sleep(300)
            // Needs a regular file over 100 000 bytes; the live feed sends at least 64 KiB per
            // second, so four seconds should exceed this.
            val ok = file.isFile && file.length() > 100_000
            log("[Aufnahme] ${if (ok) "ok  " else "FAIL"} ${file.name} ${file.length()} bytes")
            ok
        }
    }

    /**
     * Multi-View: two simultaneous software-render players in one process, each of
     * which must reach 15 frames per second.
     */
    private fun multiView(lib: LibMpv, url: String, log: (String) -> Unit): Boolean {
        val players = List(2) { MpvPlayer(lib, RenderMode.Software, null, hwdec = "null") }
        try {
            players.forEachIndexed { i, player ->
                player.softwareRenderer?.setSurfaceSize(640, 360)
                // Only the first tile plays sound.
                if (i > 0) player.setProperty("mute", "yes")
                player.load(url)
            }
            // Waits for the players one after another; the results are ignored, and the fps check
            // decides.
            players.forEach { waitFor(it, 15_000) { s -> s.loaded } }
            val before = players.map { it.softwareRenderer?.frameNumber ?: 0 }
            // Drive all renderers together for about three seconds.
            repeat(200) {
                players.forEach { it.softwareRenderer?.onFrameDrawn() }
                Thread.sleep(15)
            }
            val fps = players.mapIndexed { i, player ->
                ((player.softwareRenderer?.frameNumber ?: 0) - before[i]) / 3.0
            }
            // Each tile must reach 15 fps; for example, 45 new frames in three seconds just
            // passes.
            val ok = fps.all { it >= 15.0 }
            log("[Multi-View] ${if (ok) "ok  " else "FAIL"} fps je Kachel: ${fps.joinToString { "%.1f".format(it) }}")
            return ok
        } finally {
            players.forEach { it.close() }
        }
    }

    /**
     * Opens the MiniPlayerWindow in its own Compose application and checks that an
     * always-on-top window appears, playback advances and the UI draws frames.
     */
    private fun miniPlayer(lib: LibMpv, request: PlaybackRequest, log: (String) -> Unit): Boolean {
        // Shared between this thread and the Compose thread. Either onClose or the finally block
        // sets it false, which leaves the application without windows so it ends.
        val open = mutableStateOf(true)
        // exitProcessOnExit = false keeps the JVM alive after the window closes. The daemon flag
        // keeps a stuck UI thread from blocking JVM exit.
        val ui = Thread {
            application(exitProcessOnExit = false) {
                if (open.value) {
                    C0reTheme(C0reThemeMode.DARK) {
                        val texts = Texts()
                        MiniPlayerWindow(
                            request = request,
                            lib = Result.success(lib),
                            texts = texts,
                            onClose = { open.value = false },
                            onMaximize = {},
                        )
                    }
                }
            }
        }.apply { isDaemon = true; start() }

        return try {
            // The mini player is the always-on-top window of the process.
            var window: Window? = null
            val deadline = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < deadline) {
                // Stops once an always-on-top window exists and the player exposed through
                // MiniPlayerProbe reports loaded, or after 15 s.
                if (window != null && MiniPlayerProbe.player?.state?.value?.loaded == true) break
                window = Window.getWindows().firstOrNull { it.isShowing && it.isAlwaysOnTop }
                Thread.sleep(100)
            }
            val player = MiniPlayerProbe.player
            // Missing players default to 0 position and 0 frames, so both progress checks then
            // fail.
            val pos0 = player?.state?.value?.positionSec ?: 0.0
            val frames0 = player?.softwareRenderer?.frameNumber ?: 0
            Thread.sleep(3_000)
            val pos1 = player?.state?.value?.positionSec ?: 0.0
            val frames1 = player?.softwareRenderer?.frameNumber ?: 0

            val size = window?.let { "${it.width}×${it.height}" } ?: "-"
            val checks = mapOf(
                "window visible + always on top" to (window != null),
                "playback advancing" to (pos1 > pos0 + 1.0),
                "UI draws frames (≥ 30 in 3 s)" to (frames1 - frames0 >= 30),
            )
            log("[Miniplayer] window=$size pos ${"%.1f".format(pos0)}→${"%.1f".format(pos1)} frames ${frames1 - frames0}")
            for ((name, pass) in checks) log("[Miniplayer]   ${if (pass) "ok  " else "FAIL"} $name")
            checks.values.all { it }
        } finally {
            open.value = false
            // Waits at most 5 s for the Compose application to end.
            ui.join(5_000)
        }
    }

    /**
     * Reports a drawn frame before each 50 ms poll so software playback keeps moving. Returns
     * false on timeout instead of throwing.
     */
    private fun waitFor(player: MpvPlayer, timeoutMs: Long, condition: (PlayerState) -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            player.softwareRenderer?.onFrameDrawn()
            if (condition(player.state.value)) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Reports ten drawn frames over about 300 ms. */
    private fun drain(player: MpvPlayer) {
        repeat(10) {
            player.softwareRenderer?.onFrameDrawn()
            Thread.sleep(30)
        }
    }

    /**
     * Loopback HTTP server: an M3U playlist with the test file, the file itself with
     * range request support, and a live stream of the same file.
     */
    private fun serve(media: File): HttpServer {
        // Port 0 lets the OS pick a free port; the backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/list.m3u") { ex ->
            val body = "#EXTM3U\n" +
                "#EXTINF:-1 group-title=\"Filme\",C0re Testfilm (2026)\n" +
                "http://127.0.0.1:${server.address.port}/${media.name}\n"
            respond(ex, 200, body.toByteArray(), "audio/x-mpegurl")
        }
        server.createContext("/${media.name}") { ex -> serveRange(ex, media) }
        server.createContext("/live") { ex -> serveLive(ex, media) }
        // Four threads let live, range and playlist requests from several players be served at
        // once.
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        return server
    }

    private fun serveRange(ex: HttpExchange, file: File) {
        val length = file.length()
        // "bytes=1000-" splits into "1000" and "", giving start 1000 and end at the last byte;
        // "bytes=0-99" gives 0 to 99.
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
        val start = range?.getOrNull(0)?.toLongOrNull() ?: 0L
        // The end is clamped to the last byte, so a 5 000 000-byte file answers "bytes=0-9999999"
        // with bytes 0 to 4 999 999.
        val end = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "video/x-matroska")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        // For 0 to 99 this is 100 bytes, the fixed body length declared next.
        val count = end - start + 1
        try {
            // 206 whenever a Range header was sent, otherwise 200 for the whole file.
            ex.sendResponseHeaders(if (range != null) 206 else 200, count)
            // HEAD requests get only the headers.
            if (ex.requestMethod != "HEAD") {
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(start)
                    val buf = ByteArray(65536)
                    var left = count
                    ex.responseBody.use { out ->
                        while (left > 0) {
                            // Reads at most 64 KiB or the bytes still owed; an early end of file
                            // stops the loop.
                            val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                            if (n < 0) break
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // client closed the connection
        } finally {
            ex.close()
        }
    }

    /** Streams the file like a live source, at roughly realtime speed. */
    private fun serveLive(ex: HttpExchange, file: File) {
        // File length spread over the clip's 20 s, but at least 64 KiB/s; 7 500 000 bytes gives
        // 375 000 bytes/s.
        val bytesPerSecond = maxOf(file.length() / DURATION_SEC, 64 * 1024L)
        ex.responseHeaders.add("Content-Type", "video/x-matroska")
        try {
            // A length of 0 makes HttpServer use chunked encoding, since the total is not
            // announced.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                file.inputStream().use { input ->
                    val chunk = ByteArray((bytesPerSecond / 10).toInt())
                    // One pass over the file; the stream ends at EOF and use closes the body.
                    while (true) {
                        val n = input.read(chunk)
                        if (n < 0) break
                        out.write(chunk, 0, n)
                        out.flush()
                        Thread.sleep(100)
                    }
                }
            }
        } catch (_: IOException) {
            // client closed the connection
        } finally {
            ex.close()
        }
    }

    /**
     * Sends a fixed-length reply and closes the body; only the playlist context uses it.
     */
    private fun respond(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
