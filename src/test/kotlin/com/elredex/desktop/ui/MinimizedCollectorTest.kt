package com.elredex.desktop.ui

import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.playback.PlaybackConfigStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MinimizedCollectorTest {
    @TempDir lateinit var dir: File

    // Minimizing the window (as AppUi feeds it) pauses playback without auto-PiP, and with
    // it hands the movie to the mini player at mpv's time-pos and closes the big player.
    @Test
    fun `minimize pauses or hands the position to the mini player`() = runBlocking {
        File(dir, "update.properties").writeText("auto=false\n")
        val graph = AppGraph(dir)
        val controller = PlaybackController(runCatching { LibMpv.load() }, lazy { PlaybackConfigStore(File(dir, "pc.txt")) })
        val state = AppState(graph, DesktopSync(graph.scope, graph.sources, graph.sync), DesktopSettings(File(dir, "d.properties")), controller)
        try {
            val p = checkNotNull(controller.start(RenderMode.Software))
            fun until(ok: () -> Boolean) {
                val deadline = System.currentTimeMillis() + 10_000
                while (!ok() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            }
            val url = "av://lavfi:testsrc=size=160x90:duration=30"
            p.load(url)
            until { p.state.value.loaded }
            p.seekAbsolute(12.0)
            until { (p.getProperty("time-pos")?.toDoubleOrNull() ?: 0.0) >= 12.0 }
            val movie = PlaybackRequest(url, "Gamma Film", isLive = false)
            state.playing = movie
            val collector = MinimizedCollector(state)

            collector.emit(true)
            until { p.getProperty("pause") == "yes" }
            assertEquals("yes", p.getProperty("pause"))
            assertNull(state.miniPlayer)

            graph.preferences.updatePlayer { it.copy(autoEnterPip = true) }
            collector.emit(false)
            assertEquals(movie, state.playing)
            collector.emit(true)
            assertNull(state.playing)
            val mini = checkNotNull(state.miniPlayer)
            assertEquals(url, mini.url)
            assertTrue(mini.startPositionMs in 12_000..14_000, "start ${mini.startPositionMs}")
        } finally {
            controller.releaseBlocking()
            graph.close()
        }
    }
}
