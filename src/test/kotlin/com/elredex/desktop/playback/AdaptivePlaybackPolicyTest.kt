/*
 * Tests FailureClassifier, which maps a failure signal (error code, log lines, hwdec state, stall
 * flag) to one category by a fixed priority. It also tests AdaptivePlaybackPolicy, which turns
 * successive categories into a retry with other settings, a give-up offer, or delegation, within a
 * step cap.
 */
package com.elredex.desktop.playback

import com.elredex.desktop.mpv.RenderMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdaptivePlaybackPolicyTest {
    /**
     * Builds a signal from log lines alone. The error code is 0 and hwdec is off unless given.
     */
    private fun category(vararg log: String, hwdec: Boolean = false, code: Int = 0) =
        FailureClassifier.classify(FailureSignal(errorCode = code, logLines = log.toList(), hwdecActive = hwdec))

    @Test
    fun classifierFollowsItsPriorityOrder() {
        // The 403 line wins over the connection-reset line, so auth is checked before network.
        assertEquals(FailureCategory.HTTP_AUTH, category("HTTP error 403 Forbidden", "connection reset"))
        assertEquals(FailureCategory.NOT_FOUND, category("server said 404 Not Found"))
        // Error code -18 makes the failure RENDERER even though the log line reads like a network
        // timeout.
        assertEquals(FailureCategory.RENDERER, category("timed out", code = -18))
        assertEquals(FailureCategory.NETWORK, category("tcp: Connection refused"))
        // The same codec line is a hardware failure only while hwdec is on.
        assertEquals(FailureCategory.DECODER_HW, category("could not open codec", hwdec = true))
        assertEquals(FailureCategory.UNSUPPORTED_FORMAT, category("could not open codec"))
        assertEquals(FailureCategory.STALL, FailureClassifier.classify(FailureSignal(stalled = true)))
        // 1404 contains 404 only inside a larger number, which must not be read as NOT_FOUND.
        assertEquals(FailureCategory.UNKNOWN, category("1404 items"))
    }

    @Test
    fun hardwareFailuresStepDownTheLadderThenGiveUp() {
        val policy = AdaptivePlaybackPolicy("vaapi", RenderMode.Software)
        // Each hardware failure moves one rung down, from vaapi to auto-copy-safe and then to no.
        // The third call has no rung left and gives up.
        assertEquals("auto-copy-safe", (policy.onFailure(FailureCategory.DECODER_HW) as PolicyDecision.Retry).hwdec)
        assertEquals("no", (policy.onFailure(FailureCategory.DECODER_HW) as PolicyDecision.Retry).hwdec)
        val end = policy.onFailure(FailureCategory.DECODER_HW, "x".repeat(300)) as PolicyDecision.GiveUp
        // The diagnosis is the category name, a colon and the detail cut to 200 characters; here
        // 300 x characters become 200.
        assertEquals("DECODER_HW: " + "x".repeat(200), end.offer.diagnosis)
        assertEquals(PolicyDecision.Delegate, policy.onFailure(FailureCategory.NETWORK))
        // Only the two retries count as steps; GiveUp and Delegate add none.
        assertEquals(2, policy.steps)
    }

    @Test
    fun nativeRendererFailureSwitchesToSoftwareOnceAndRespectsTheCap() {
        val policy = AdaptivePlaybackPolicy("auto", RenderMode.Native, maxSteps = 1)
        val first = policy.onFailure(FailureCategory.RENDERER) as PolicyDecision.Retry
        assertTrue(first.switchToSoftwareRender)
        assertEquals("no", first.hwdec)
        // With maxSteps 1 the single step is already spent, so a second renderer failure gives up,
        // and so does HTTP_AUTH.
        assertTrue(policy.onFailure(FailureCategory.RENDERER) is PolicyDecision.GiveUp)
        assertTrue(policy.onFailure(FailureCategory.HTTP_AUTH) is PolicyDecision.GiveUp)
    }
}
