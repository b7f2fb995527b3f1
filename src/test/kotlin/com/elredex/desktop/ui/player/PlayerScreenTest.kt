package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.window.WindowState
import com.elredex.core.common.AppResult
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.external.ExternalPlayerSystem
import com.elredex.desktop.external.JvmExternalPlayerSystem
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.playback.PlaybackConfigStore
import com.elredex.desktop.ui.PlaybackController
import com.elredex.desktop.ui.PlaybackRequest
import com.elredex.desktop.ui.PlayerScreen
import com.elredex.desktop.ui.Texts
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The player screen as AppUi shows it, in software output, on sources that mpv makes itself (lavfi). */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    @TempDir
    lateinit var dir: File

    private val lavfi = "av://lavfi:testsrc=size=160x90"

    private fun controller() = PlaybackController(runCatching { LibMpv.load() }, lazy { PlaybackConfigStore(File(dir, "pc.txt")) })

    /** The launcher finds an "mpv" script in [dir] on its PATH. */
    private fun launcher(offerOnError: Boolean) = ExternalPlayerLauncher(
        DesktopSettings(File(dir, "d.properties")).apply { externalPlayerOffer = offerOnError },
        object : ExternalPlayerSystem by JvmExternalPlayerSystem {
            override fun env(name: String) = if (name == "PATH") dir.path else null
        },
    ).also { File(dir, "mpv").apply { writeText("#!/bin/sh\n"); setExecutable(true) } }

    /** PlayerScreen with the window's key hook (MainKt) around it, as the program shows it. */
    private fun ComposeUiTest.player(
        c: PlaybackController, request: MutableState<PlaybackRequest>, extras: MutableState<PlayerExtras>,
        external: ExternalPlayerLauncher = launcher(false),
    ) {
        val window = WindowState()
        setContent {
            Box(Modifier.onPreviewKeyEvent { c.handleKey(it, window) {} }) {
                PlayerScreen(request.value, c, RenderMode.Software, window, Texts(false), {}, { _, _ -> }, {}, {}, { _, _ -> }, external, extras.value)
            }
        }
    }

    /** Waits for the player of a new request (another one than [old]) to have loaded. */
    private fun ComposeUiTest.awaitPlayer(c: PlaybackController, old: MpvPlayer? = null): MpvPlayer {
        waitUntil(timeoutMillis = 15_000) { c.player.let { it != null && it !== old && it.state.value.loaded } }
        return c.player!!
    }

    private fun until(timeoutMs: Long = 5_000, ok: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!ok() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return ok()
    }

    // The options menu shows now/next and zaps to the next and the previous
    // channel and back to the last one (PlayerUi); a live stream gets no speed chips (SpeedOption).
    @Test
    fun `zapping, recall and now-next through the player`() {
        val channels = (1L..3L).map { Channel(it, 1, "Ch $it", it.toInt(), null, null, "e$it", null, lavfi, "$it", false) }
        val request = mutableStateOf(PlaybackRequest("", "", isLive = true))
        val extras = mutableStateOf(PlayerExtras.None)
        fun play(ch: Channel) {
            request.value = PlaybackRequest(ch.streamUrl, ch.name, isLive = true)
            extras.value = PlayerExtras(ch, flowOf(channels), ::play, { c ->
                EpgProgram(1, "e", "${c.name} now", null, null, 0, 1) to EpgProgram(2, "e", "${c.name} later", null, null, 1, 2)
            })
        }
        play(channels[0])
        val c = controller()
        try {
            runComposeUiTest {
                player(c, request, extras)
                var p = awaitPlayer(c)
                onNodeWithText("Options").performClick()
                waitUntil { onAllNodesWithText("Next: Ch 1 later").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Not available for live channels.").assertExists()
                onNodeWithText("1.5x").assertDoesNotExist()
                for ((button, expected) in listOf("Next channel" to "Ch 2", "Previous channel" to "Ch 1", "Recall" to "Ch 2")) {
                    onNodeWithText(button).performClick()
                    assertEquals(expected, request.value.title)
                    p = awaitPlayer(c, p)
                }
                waitUntil { onAllNodesWithText("Next: Ch 2 later").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            c.releaseBlocking()
        }
    }

    // Options › Statistics shows what the playing player reports.
    @Test
    fun `stats overlay shows the playing player's values`() {
        val c = controller()
        try {
            runComposeUiTest {
                player(c, mutableStateOf(PlaybackRequest(lavfi, "Bars", isLive = false)), mutableStateOf(PlayerExtras.None))
                awaitPlayer(c)
                onNodeWithText("Options").performClick()
                onNodeWithText("Statistics").performScrollTo().performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("160x90").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Software").assertExists()
            }
        } finally {
            c.releaseBlocking()
        }
    }

    // When the player gives up on a stream it cannot play, "Offer on playback error" offers
    // the external player (the consent dialog).
    @Test
    fun `a stream the player gives up on offers the external player`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ByteArray(4096) { 7 }.let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        val c = controller()
        try {
            runComposeUiTest {
                val url = "http://127.0.0.1:${server.address.port}/movie.mkv"
                player(c, mutableStateOf(PlaybackRequest(url, "Gone", isLive = false)), mutableStateOf(PlayerExtras.None), launcher(true))
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Open in mpv?").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            c.releaseBlocking()
            server.stop(0)
        }
    }

    // The track boxes name the tracks that play; keys typed into the subtitle
    // search reach the field (the window's player keys, which come first, let them through while it
    // has focus); a blank query starts no search; a downloaded subtitle is listed in the Subtitles
    // dropdown; Tracks opens the track menu with its subtitle delay.
    @Test
    fun `subtitle search, tracks and delay in the options menu`() {
        val srt = File(dir, "found.srt").apply { writeText("1\n00:00:00,000 --> 00:00:05,000\nHello\n") }
        val result = SubtitleResult(7, "found.srt", "en", "Bars", 1, false)
        val queries = mutableListOf<String>()
        val fetches = AtomicInteger()
        val held = CompletableDeferred<Unit>()
        val subtitles = object : SubtitleSearchProvider {
            override suspend fun hasApiKey() = true
            override suspend fun search(query: String, language: String?) = AppResult.Success(listOf(result)).also { queries += query }
            override suspend fun fetch(result: SubtitleResult) = AppResult.Success(srt).also { fetches.incrementAndGet(); held.await() }
        }
        // No sound card here: the null output keeps the audio track playing.
        val options = MpvUserDefaults.options
        MpvUserDefaults.options = options + ("ao" to "null")
        val c = controller()
        try {
            runComposeUiTest {
                player(c, mutableStateOf(PlaybackRequest("$lavfi[out0];sine[out1]", "Bars", isLive = false)), mutableStateOf(PlayerExtras(subtitles = subtitles)))
                val p = awaitPlayer(c)
                onNodeWithText("Options").performClick()
                // The audio box names the playing track (#1, no language or title); no subtitle shows.
                waitUntil { onAllNodesWithText("#1").fetchSemanticsNodes().size == 1 }
                onNodeWithText("Search subtitles (OpenSubtitles)").performScrollTo().performClick()
                waitUntil { onAllNodesWithText("Search").fetchSemanticsNodes().isNotEmpty() }
                val field = onNode(hasSetTextAction())
                field.requestFocus()
                field.performKeyInput { pressKey(Key.T); pressKey(Key.Spacebar); pressKey(Key.S) }
                onNodeWithText("Pausing in", substring = true).assertDoesNotExist()
                assertEquals("no", p.getProperty("pause"))

                field.performTextReplacement("  ")
                onNodeWithText("Search").performScrollTo().performClick()
                field.performTextReplacement(" Bars ")
                onNodeWithText("Search").performScrollTo().performClick()
                // A result shows its language, release and download count.
                waitUntil { onAllNodesWithText("EN · Bars · ↓1").fetchSemanticsNodes().isNotEmpty() }
                assertEquals(listOf("Bars"), queries)
                onNodeWithText("EN · Bars · ↓1").performScrollTo().performClick()
                // A second click while the download is held starts no second one.
                waitUntil { fetches.get() == 1 }
                onNodeWithText("EN · Bars · ↓1").performScrollTo().performClick()
                waitForIdle()
                held.complete(Unit)
                waitUntil { onAllNodesWithText("Subtitle loaded.").fetchSemanticsNodes().isNotEmpty() }
                assertEquals(1, fetches.get())
                // The loaded subtitle shows: the Subtitles dropdown, above the audio one, names it.
                waitUntil { onAllNodesWithText("#1").fetchSemanticsNodes().size == 2 }
                onAllNodesWithText("#1")[0].performScrollTo().performClick()
                waitUntil { onAllNodesWithText("found.srt", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onAllNodesWithText("found.srt", substring = true).onLast().performClick()

                onNodeWithText("Tracks").performScrollTo().performClick()
                onNodeWithText("Load subtitle file …").assertExists()
                onNodeWithText("+0.1 s").performScrollTo().performClick()
                assertTrue(until { p.getProperty("sub-delay")?.toDoubleOrNull() == 0.1 })
            }
        } finally {
            c.releaseBlocking()
            MpvUserDefaults.options = options
        }
    }

    // A chapter that mpv reports just before 0 (here from a chapters file) seeks to the
    // start, not to the end.
    @Test
    fun `the first chapter seeks to the start`() {
        val chapters = File(dir, "ch.txt").apply {
            writeText(";FFMETADATA1\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=-23\nEND=4000\ntitle=Opening\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=4000\nEND=8000\ntitle=Finale\n")
        }
        val options = MpvUserDefaults.options
        MpvUserDefaults.options = options + ("chapters-file" to chapters.path)
        val c = controller()
        try {
            runComposeUiTest {
                player(c, mutableStateOf(PlaybackRequest("av://lavfi:testsrc=size=160x90:duration=8", "Bars", isLive = false)), mutableStateOf(PlayerExtras.None))
                val p = awaitPlayer(c)
                p.seekAbsolute(3.0)
                assertTrue(until { (p.getProperty("time-pos")?.toDoubleOrNull() ?: 0.0) >= 3.0 })
                onNodeWithText("Options").performClick()
                onNodeWithText("Opening").performClick()
                assertTrue(until { (p.getProperty("time-pos")?.toDoubleOrNull() ?: 9.0) < 2.0 })
            }
        } finally {
            c.releaseBlocking()
            MpvUserDefaults.options = options
        }
    }
}
