/*
 * Entry point of the desktop app. Command-line flags select one of several test modes, each ending
 * the JVM through exitTest with the test's exit code. Without a test flag, runApp builds the
 * AppGraph, background sync, AppState and Compose windows. A single shutdown lambda is shared by
 * the window close button and the UI, so both paths release resources in the same order.
 */
package com.elredex.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import com.elredex.core.data.R
import com.elredex.core.datastore.SyncInterval
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppDirs
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopBackup
import com.elredex.desktop.app.DesktopCrashLog
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.ui.AppState
import com.elredex.desktop.ui.AppUi
import com.elredex.desktop.ui.MiniPlayerWindow
import com.elredex.desktop.ui.PlaybackController
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.shell.DesktopTheme
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image

//App-Version aus dem Jar-Manifest, sonst "dev"
private val appVersion: String = AppState::class.java.`package`?.implementationVersion ?: "dev"

//App-Icon für Fenster/Taskleiste aus den Ressourcen
private fun loadAppIcon(): BitmapPainter? =
    AppState::class.java.getResourceAsStream("/elredex.png")?.use { stream ->
        BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
    }

/**
 * Test flags are checked in a fixed order, and the first one found never returns. "--self-test"
 * and "--e2e-test" accept a bare flag or "flag=path". An empty path after '=' becomes a null File.
 */
fun main(args: Array<String>) {
    //Testmodi: der Exitcode des Tests beendet die JVM
    "--self-test".let { flag -> args.firstOrNull { it == flag || it.startsWith("$flag=") } }?.let { arg ->
        exitTest(SelfTest.run(arg.substringAfter('=', "").takeIf { it.isNotEmpty() }?.let(::File)))
    }
    "--e2e-test".let { flag -> args.firstOrNull { it == flag || it.startsWith("$flag=") } }?.let { arg ->
        exitTest(EndToEndTest.run(arg.substringAfter('=', "").takeIf { it.isNotEmpty() }?.let(::File)))
    }
    //Codec-Matrix-Test: --codec-matrix <samplesDir> <out.json>
    args.indexOf("--codec-matrix").takeIf { it >= 0 }?.let { i ->
        val dir = args.getOrNull(i + 1)?.let(::File); val out = args.getOrNull(i + 2)?.let(::File)
        // Both positional arguments after the flag are required. For example, "--codec-matrix
        // samples" alone has no out file, so control falls through to the usage message.
        if (dir != null && out != null) exitTest(CodecMatrixTest.run(dir, out))
        // Reached only when an argument is missing, because exitTest returns Nothing. Exit code 2
        // marks a usage error.
        System.err.println("usage: --codec-matrix <samplesDir> <out.json>"); exitProcess(2)
    }
    //Update-Test: --update-test <release-dir> [report]
    args.indexOf("--update-test").takeIf { it >= 0 }?.let { i ->
        args.getOrNull(i + 1)?.let(::File)?.let { dir ->
            exitTest(UpdateEndToEndTest.run(dir, args.getOrNull(i + 2)?.let(::File), appVersion))
        }
        // Reached only when the release directory is missing. The report argument is optional and
        // may be null.
        System.err.println("usage: --update-test <release-dir> [report]"); exitProcess(2)
    }
    // Reached only when no test flag matched.
    DesktopCrashLog.install(AppDirs.data, appVersion)
    runApp()
}

//Beendet die JVM hart mit genau diesem Code: zuerst Ausgaben flushen (höchstens 2 s warten),
//ein Daemon-Thread schreibt nach 10 s einen Thread-Dump, falls halt hängen bleibt.
private fun exitTest(code: Int): Nothing {
    // Flushing runs on a daemon thread joined for at most 2000 ms, so a blocked stdout or stderr
    // cannot stop the halt below.
    Thread {
        System.out.flush()
        System.err.flush()
    }.apply { isDaemon = true; start() }.join(2000)
    // Watchdog daemon thread. It only produces output if the process is still alive 10 s after
    // halt was called.
    Thread {
        Thread.sleep(10_000)
        runCatching {
            // Writes to the raw stderr descriptor rather than System.err, so a stuck System.err
            // stream does not block the dump.
            FileOutputStream(FileDescriptor.err).use { err ->
                val dump = buildString {
                    append("exitTest: halt hängt, Thread-Dump:\n")
                    for ((t, st) in Thread.getAllStackTraces())
                        // Each thread gets a name and state line plus at most its top 25 stack
                        // frames.
                        append("\"${t.name}\" ${t.state}\n").also { st.take(25).forEach { f -> append("    at $f\n") } }
                }
                err.write(dump.toByteArray())
            }
        }
    }.apply { isDaemon = true; start() }
    // halt ends the JVM without running shutdown hooks, so the exit code is exactly the test
    // result.
    Runtime.getRuntime().halt(code)
    // Never executed; it only satisfies the Nothing return type.
    error("unreachable")
}

/**
 * Builds long-lived objects once, outside composition, then enters the Compose application loop.
 */
private fun runApp() {
    val graph = AppGraph()
    //Hintergrund-Sync; Intervall und WLAN-only kommen aus den Einstellungen, bei Fehlern gilt H12 bzw. false.
    val sync = DesktopSync(
        scope = graph.scope,
        sources = graph.sources,
        sync = graph.sync,
        interval = suspend { runCatching { graph.preferences.preferences.first().backgroundSync }.getOrDefault(SyncInterval.H12) },
        wifiOnly = suspend { runCatching { graph.preferences.preferences.first().syncWifiOnly }.getOrDefault(false) },
    ).also(DesktopSync::start)
    // LibMpv.load is wrapped in runCatching, so a missing native library reaches
    // PlaybackController as a failed Result instead of aborting startup.
    val state = AppState(graph, sync, DesktopSettings(), PlaybackController(runCatching { LibMpv.load() }))
    val texts = Texts()
    val dataStrings = AndroidStrings(R.names, "c0re-strings/com.elredex.core.data")
    //Unterbrochene Sicherung im Hintergrund wiederherstellen, blockiert nie das UI.
    graph.scope.launch {
        // Failures are swallowed so recovery can never crash the app.
        runCatching { DesktopBackup.create(graph).recoverIfInterrupted() }
    }
    application {
        // remember(graph) keeps the same factory lambda across recompositions while graph is
        // unchanged.
        val imageLoaderFactory = remember(graph) {
            { ctx: PlatformContext ->
                ImageLoader.Builder(ctx)
                    .components {
                        //Bildanfragen laufen über den OkHttp-Client der App.
                        add(OkHttpNetworkFetcherFactory(graph.okHttp), Uri::class)
                    }
                    .crossfade(true)
                    .build()
            }
        }
        setSingletonImageLoaderFactory(imageLoaderFactory)
        val windowState = rememberWindowState(size = DpSize(1360.dp, 820.dp))
        val appIcon = remember { loadAppIcon() }
        //Gemeinsames Herunterfahren für Fenster-Schließen und App-Beenden:
        //Recorder, Player, Cast und Graph werden geordnet geschlossen.
        val shutdown: () -> Unit = remember(state, this, graph) {
            {
                // The recorder is stopped before the player is released because stop takes that
                // player. A failure in cast.close is caught, so graph.close and exitApplication
                // still run.
                state.recorder.stop(state.playbackController.player)
                state.playbackController.releaseBlocking()
                runCatching { state.cast.close() }
                graph.close()
                // Leaves the application block, closing all windows.
                exitApplication()
            }
        }
        Window(
            onCloseRequest = shutdown,
            state = windowState,
            title = texts.appTitle,
            icon = appIcon,
            //Fenster-Hotkeys: im Player übernimmt der PlaybackController, sonst schließt Escape die Detailseite.
            onPreviewKeyEvent = remember(state, windowState) {
                { event: KeyEvent ->
                    when {
                        // While something is playing, every key goes to the controller, and its
                        // Boolean decides whether the event is consumed. closePlayer is passed as
                        // its exit callback.
                        state.playing != null -> state.playbackController.handleKey(event, windowState) { state.closePlayer() }
                        // Only KeyDown clears the detail page. Returning true consumes the event,
                        // and KeyUp events fall through to false.
                        event.type == KeyEventType.KeyDown
                            && event.key == Key.Escape
                            && state.detail != null -> { state.detail = null; true }
                        else -> false
                    }
                }
            },
        ) {
            DesktopTheme(graph) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppUi(state, texts, dataStrings, windowState, appVersion, shutdown)
                }
            }
        }
        //Mini-Player als eigenes Fenster, teilt das mpv-Handle mit dem Hauptfenster.
        state.miniPlayer?.let { mini ->
            DesktopTheme(graph) {
                // onExpand example: a VOD item at pos 754000 reopens with startPositionMs 754000,
                // while a live item always restarts at 0. Clearing miniPlayer first removes this
                // window on the next recomposition.
                MiniPlayerWindow(
                    request = mini, lib = state.playbackController.lib, texts = texts,
                    onClose = { state.miniPlayer = null },
                    onExpand = { pos ->
                        //LIVE: nie Position-Resume; VOD: aktuelle Position übernehmen.
                        state.miniPlayer = null
                        state.playing = mini.copy(startPositionMs = if (mini.isLive) 0L else pos)
                    })
            }
        }
    }
}
