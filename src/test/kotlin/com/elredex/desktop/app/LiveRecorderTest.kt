/*
 * Runs a real libmpv player through PlaybackController and records its stream with LiveRecorder
 * into a temporary app folder. libmpv must load, because start's result is checked for null.
 * Recording begins only after mpv reports the source as loaded. until polls a condition every 50
 * ms for at most 15 seconds and never fails by itself, so each wait that matters is followed by an
 * assertion. The finally block releases the player before closing the graph.
 */
package com.elredex.desktop.app

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.playback.PlaybackConfigStore
import com.elredex.desktop.ui.PlaybackController
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LiveRecorderTest {
    @TempDir lateinit var dir: File

    // Stream-record of a playing source (mpv's own lavfi test picture, as yuv420p, which
    // the matroska muxer takes raw) fills a .mkv named after the channel; stop finalises it, so
    // mpv plays it back with a duration.
    @Test
    fun `recording grows and is finalised on stop`() {
        val graph = AppGraph(dir)
        val controller = PlaybackController(runCatching { LibMpv.load() }, lazy { PlaybackConfigStore(File(dir, "pc.txt")) })
        try {
            val p = checkNotNull(runBlocking { controller.start(RenderMode.Software) })
            fun until(ok: () -> Boolean) {
                val deadline = System.currentTimeMillis() + 15_000
                while (!ok() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            }
            p.load("av://lavfi:testsrc=size=320x180:rate=25,format=yuv420p")
            until { p.state.value.loaded }
            val recorder = LiveRecorder(graph)
            // The channel name is sanitised, so "Alpha TV: News" gives a file name that begins
            // with Alpha_TV_News_ and has a suffix after it.
            val file = recorder.start(p, "Alpha TV: News")
            assertTrue(file.name.startsWith("Alpha_TV_News_"))
            assertEquals(file, recorder.active.value)
            until { file.length() > 0 }
            val first = file.length()
            // Growth of more than 50 000 bytes beyond the first non-empty size shows that the
            // muxer keeps writing frames, not just a header.
            until { file.length() > first + 50_000 }
            assertTrue(file.length() > first, "recording does not grow")
            recorder.stop(p)
            assertNull(recorder.active.value)
            assertEquals(listOf(file), recorder.list())
            p.load(file.path)
            // duration is taken only once mpv's path is the recording, so a value still left from
            // the test picture is ignored. A missing or non-numeric value counts as 0.
            fun duration() = if (p.getProperty("path") == file.path) p.getProperty("duration")?.toDoubleOrNull() ?: 0.0 else 0.0
            until { duration() > 0.0 }
            assertTrue(duration() > 0.0, "recording not finalised")
        } finally {
            controller.releaseBlocking()
            graph.close()
        }
    }
}
