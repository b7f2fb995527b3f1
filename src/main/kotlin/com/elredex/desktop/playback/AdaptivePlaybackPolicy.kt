package com.elredex.desktop.playback

import com.elredex.desktop.mpv.RenderMode

/**
 * Maps a classified [FailureCategory] to a [PolicyDecision] for the current
 * session state. It only decides; the caller applies the result.
 *
 *   DECODER_HW -> hwdec=auto-copy-safe, then hwdec=no
 *   RENDERER   -> from Native: hwdec=no plus software rendering;
 *                 otherwise hwdec=no while hardware decode is still on
 *   NETWORK/STALL/UNKNOWN -> Delegate
 *   HTTP_AUTH/NOT_FOUND/UNSUPPORTED_FORMAT -> GiveUp
 *
 * The number of retries is capped at [maxSteps], after which it returns
 * [PolicyDecision.GiveUp].
 *
 * Not thread-safe: callers must not invoke `onFailure` and
 * `onRenderModeChanged` concurrently.
 */
internal class AdaptivePlaybackPolicy(
    initialHwdec: String,
    private var mode: RenderMode,
    private val maxSteps: Int = DEFAULT_MAX_STEPS,
) {
    var currentHwdec: String = initialHwdec
        private set
    var steps: Int = 0
        private set

    /** Record the render mode now in use. */
    fun onRenderModeChanged(newMode: RenderMode) {
        mode = newMode
    }

    fun onFailure(category: FailureCategory, lastLogLine: String? = null): PolicyDecision {
        // This is the category name plus the last log line cut to 200 characters, e.g.
        // "DECODER_HW: vaapi init failed". A null or blank line gives just "DECODER_HW".
        val diagnosis = category.name +
            lastLogLine?.takeIf { it.isNotBlank() }?.let { ": ${it.take(MAX_DIAG)}" }.orEmpty()

        return when (category) {
            // Delegate leaves steps and currentHwdec untouched, so these never use up the retry
            // budget.
            FailureCategory.NETWORK,
            FailureCategory.STALL,
            FailureCategory.UNKNOWN,
            -> PolicyDecision.Delegate

            // Changing decoder or renderer cannot fix these; offer a fallback
            // without retrying.
            FailureCategory.HTTP_AUTH,
            FailureCategory.NOT_FOUND,
            -> giveUp(category, diagnosis, proposeWebView = false)

            FailureCategory.UNSUPPORTED_FORMAT -> giveUp(category, diagnosis, proposeWebView = true)

            FailureCategory.DECODER_HW -> {
                val next = nextHwdec(currentHwdec)
                // The cap is shared with RENDERER retries: with the default of 3, after two
                // renderer retries only one hwdec retry is left.
                if (next == null || steps >= maxSteps) {
                    // No hwdec rung or step left; only an external player remains.
                    giveUp(category, diagnosis, proposeWebView = true)
                } else {
                    retry(hwdec = next, switchRender = false)
                }
            }

            FailureCategory.RENDERER ->
                if (steps >= maxSteps) {
                    // At the cap even a Native renderer gives up rather than trying software
                    // rendering.
                    giveUp(category, diagnosis, proposeWebView = true)
                } else if (mode == RenderMode.Native) {
                    // Native renderer failed: software decode and software rendering.
                    retry(hwdec = HWDEC_NO, switchRender = true)
                } else if (currentHwdec != HWDEC_NO) {
                    // Already rendering in software but hwdec is still on: disable it.
                    retry(hwdec = HWDEC_NO, switchRender = false)
                } else {
                    // Software render + software decode still failed: nothing
                    // left to adapt within mpv.
                    giveUp(category, diagnosis, proposeWebView = true)
                }
        }
    }

    private fun retry(hwdec: String, switchRender: Boolean): PolicyDecision.Retry {
        steps++
        currentHwdec = hwdec
        // The mode is also updated here, so a second RENDERER failure takes the hwdec branch even
        // if onRenderModeChanged is never called.
        if (switchRender) mode = RenderMode.Software
        return PolicyDecision.Retry(hwdec, switchRender, steps, maxSteps)
    }

    private fun giveUp(
        category: FailureCategory,
        diagnosis: String,
        proposeWebView: Boolean,
    ): PolicyDecision.GiveUp =
        PolicyDecision.GiveUp(
            FallbackOffer(category, diagnosis, proposeWebView),
        )

    companion object {
        /** Default cap on the number of retries. */
        const val DEFAULT_MAX_STEPS: Int = 3

        private const val HWDEC_NO = "no"
        private const val MAX_DIAG: Int = 200

        /**
         * The hw-decode ladder, in order: copy-back hardware decode first,
         * then software (`"no"`). Returns null once already on software.
         */
        fun nextHwdec(current: String): String? = when {
            // Ladder examples: "vaapi" or "auto" gives "auto-copy-safe"; "vaapi-copy" or
            // "auto-copy-safe" gives "no"; "no" gives null.
            current == HWDEC_NO -> null
            current.startsWith("auto-copy") || current.endsWith("-copy") || current.contains("-copy-") ->
                HWDEC_NO
            else -> "auto-copy-safe"
        }
    }
}
