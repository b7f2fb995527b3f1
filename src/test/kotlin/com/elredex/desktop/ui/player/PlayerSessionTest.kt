/*
 * Checks that the player's session actions, options menu and keys change a real libmpv player,
 * using media that mpv builds from lavfi test sources inside an EDL. `play` starts a
 * software-rendered player through a PlaybackController, loads the EDL and waits for mpv to report
 * it loaded. It then hands controller and player to the test body and releases the controller
 * afterwards, even when an assertion fails. Each test acts through PlayerSession, a Compose UI
 * test or key events, then reads mpv properties back; `until` polls for changes mpv may apply
 * later.
 */
package com.elredex.desktop.ui.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.playback.PlaybackConfigStore
import com.elredex.desktop.ui.PlaybackController
import com.elredex.desktop.ui.PlaybackRequest
import com.elredex.desktop.ui.PlayerKeyHandler
import com.elredex.desktop.ui.Texts
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The player's session actions and keys against libmpv, on media that mpv makes itself (lavfi in an EDL). */
@OptIn(ExperimentalTestApi::class)
class PlayerSessionTest {
    /**
     * JUnit gives each test its own empty folder, which holds the playback config file and the
     * subtitle file written below.
     */
    @TempDir
    lateinit var dir: File

    private fun q(url: String) = "%${url.length}%$url"

    private fun play(edl: String, block: (PlaybackController, MpvPlayer) -> Unit) {
        // A libmpv load failure is kept in the Result rather than thrown here, and the config
        // store is built only when first used.
        val controller = PlaybackController(runCatching { LibMpv.load() }, lazy { PlaybackConfigStore(File(dir, "pc.txt")) })
        // start suspends, so it runs under runBlocking; a null player fails the test at once.
        val p = checkNotNull(runBlocking { controller.start(RenderMode.Software) })
        try {
            p.load("edl://" + edl)
            val deadline = System.currentTimeMillis() + 15_000
            // Waits up to 15 s in 50 ms steps; on timeout the body still runs and its own
            // assertions report the failure.
            while (!p.state.value.loaded && System.currentTimeMillis() < deadline) Thread.sleep(50)
            block(controller, p)
        } finally {
            controller.releaseBlocking()
        }
    }

    /**
     * Polls every 50 ms for up to 5 s until ok accepts the value, then returns one more read, so
     * on timeout the caller's assertion shows what mpv last reported.
     */
    private fun until(p: MpvPlayer, name: String, ok: (String?) -> Boolean): String? {
        val deadline = System.currentTimeMillis() + 5_000
        while (!ok(p.getProperty(name)) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return p.getProperty(name)
    }

    // The options menu's speed, picture mode, sleep timer and chapters, the
    // audio delay, and a subtitle file and its track.
    @Test
    fun `options menu acts on mpv`() = play(
        "${q("av://lavfi:testsrc=size=320x180")},start=0,length=3,title=Opening;" +
            "${q("av://lavfi:testsrc=size=320x180")},start=0,length=3,title=Finale",
    ) { c, p ->
        val session = PlayerSession()
        val ui = PlayerUi(session, PlayerExtras.None, emptyList(), {}, {}, null) {}
        runComposeUiTest {
            // mpv makes each titled EDL segment a chapter, so readChapters gives the menu Opening
            // and Finale.
            setContent { PlayerOptionsMenu(session, c, p, readChapters(p), 0, Texts(false), ui, false, 0L, "t") }
            // The clicks run inside the UI test; their effect on mpv and the session is checked
            // after it ends.
            onNodeWithText("1.5x").performClick()
            onNodeWithText("Zoom (crop)").performClick()
            onNodeWithText("30 min").performClick()
            onNodeWithText("Finale").assertExists()
            // The source has one video stream, so there are no variants to offer.
            onNodeWithText("No variants available.").assertExists()
        }
        assertEquals(1.5, p.getProperty("speed")?.toDouble())
        // Crop zoom shows up in mpv as a panscan of 1.0.
        assertEquals(1.0, p.getProperty("panscan")?.toDouble())
        assertTrue(session.sleep.endsAtMs != null)
        session.setAudioDelay(p, 120)
        // The delay goes in as milliseconds and mpv holds seconds: 120 becomes 0.12.
        assertEquals(0.12, p.getProperty("audio-delay")?.toDouble())

        val srt = File(dir, "s.srt").apply { writeText("1\n00:00:00,000 --> 00:00:05,000\nHello\n") }
        p.addSubtitleFile(srt.path)
        val deadline = System.currentTimeMillis() + 5_000
        // The added track may appear in mpv's list later, so it is awaited before single() demands
        // exactly one.
        while (p.subtitleTracks().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val sub = p.subtitleTracks().single()
        session.setSubtitle(p, 0)
        // Id 0 turns subtitles off, which mpv reports as sid "no".
        assertEquals("no", p.getProperty("sid"))
        session.setSubtitle(p, sub.id)
        assertEquals(sub.id.toString(), p.getProperty("sid"))
    }

    // The video variants of a source with two video streams, highest first.
    @Test
    fun `quality lists the video variants`() = play(
        "!new_stream;${q("av://lavfi:testsrc=size=320x180")};!new_stream;${q("av://lavfi:testsrc=size=640x360")}",
    ) { _, p ->
        val variants = mutableStateOf<List<VideoVariant>>(emptyList())
        // Each !new_stream header starts another stream, so mpv sees video streams of 180 and 360
        // lines.
        loadVideoVariants(p, variants)
        assertEquals(listOf(360, 180), variants.value.map { it.height })
    }

    // Keys reach PlaybackController.handleKey (as MainKt routes them), mpv and the extra handler.
    @Test
    fun `player keys`() = play("${q("av://lavfi:testsrc=size=320x180")},start=0,length=10") { controller, p ->
        val session = PlayerSession()
        // Read by the handler on every key, since a new PlayerKeyHandler and PlaybackRequest are
        // built per event.
        var live = false
        var back = 0
        controller.setExtraKeyHandler { e ->
            PlayerKeyHandler(controller, session, Texts(false), PlaybackRequest("x", "t", isLive = live), mutableStateOf({ _: Int -> }), mutableStateOf({}))(e)
        }
        runComposeUiTest {
            val window = WindowState()
            // The box must be focusable and focused to receive keys; each goes to handleKey with
            // the window state and a back callback that counts calls.
            setContent { Box(Modifier.size(10.dp).testTag("k").focusable().onKeyEvent { controller.handleKey(it, window) { back++ } }) }
            onNodeWithTag("k").requestFocus()
            fun press(key: Key) = onNodeWithTag("k").performKeyInput { pressKey(key) }
            press(Key.Spacebar)
            assertEquals("yes", until(p, "pause") { it == "yes" })
            press(Key.RightBracket)
            // One press of ] takes the fresh session's speed to 1.25.
            assertEquals(1.25, session.speed)
            live = true
            press(Key.RightBracket)
            // With a live request the same key leaves the speed as it was.
            assertEquals(1.25, session.speed)
            press(Key.Z)
            assertEquals(ZoomMode.FILL, session.zoom)
            press(Key.T)
            assertTrue(session.sleep.endsAtMs != null)
            press(Key.I)
            assertTrue(controller.statsVisible)
            press(Key.Escape)
            // Escape reaches the back callback exactly once.
            assertEquals(1, back)
        }
    }
}
