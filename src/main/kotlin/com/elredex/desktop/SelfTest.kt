/*
 * Checks that libmpv loads and renders by logging its client API version, then playing a generated
 * test pattern through a software-rendering MpvPlayer with null audio. The loop calls onFrameDrawn
 * every 10 ms until 30 frames render or 30 seconds pass. Each log line goes to stdout and to a
 * report that is optionally written to a file. The returned exit code is 0 on success and 1
 * otherwise.
 */
package com.elredex.desktop

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.RenderMode
import java.io.File

object SelfTest {
    private const val TEST_SOURCE = "av://lavfi:testsrc2=size=640x360:rate=30:duration=30"
    private const val REQUIRED_FRAMES = 30L
    private const val TIMEOUT_MS = 30_000L

    fun run(reportFile: File?): Int {
        val report = StringBuilder()
        fun log(line: String) {
            report.appendLine(line)
            println(line)
        }
        val ok = try {
            val lib = LibMpv.load()
            // The upper 16 bits hold the major version and the lower 16 bits the minor, e.g.
            // 0x20005 logs as 2.5.
            log("libmpv client API: ${lib.mpv_client_api_version().toLong() ushr 16}" +
                ".${lib.mpv_client_api_version().toLong() and 0xFFFF}")
            MpvPlayer(lib = lib, mode = RenderMode.Software, audioOutput = "null").use { player ->
                val renderer = checkNotNull(player.softwareRenderer)
                renderer.setSurfaceSize(640, 360)
                player.load(TEST_SOURCE)
                val deadline = System.currentTimeMillis() + TIMEOUT_MS
                // Success is judged only from frameNumber after the loop, so a timeout counts as a
                // failure.
                while (renderer.frameNumber < REQUIRED_FRAMES && System.currentTimeMillis() < deadline) {
                    // Drive frame rendering manually on the calling thread.
                    renderer.onFrameDrawn()
                    Thread.sleep(10)
                }
                val state = player.state.value
                log("frames rendered: ${renderer.frameNumber} (shown/dropped ${renderer.stats})")
                log("video: ${state.videoSize ?: "-"}, hwdec: ${state.hwdec ?: "-"}, error: ${state.error ?: "-"}")
                renderer.frameNumber >= REQUIRED_FRAMES
            }
        } catch (t: Throwable) {
            log("self-test failed: ${t::class.simpleName}: ${t.message}")
            false
        }
        log(if (ok) "SELF-TEST OK" else "SELF-TEST FAILED")
        // A failed report write is ignored and does not change the exit code.
        reportFile?.let { runCatching { it.writeText(report.toString()) } }
        return if (ok) 0 else 1
    }
}
