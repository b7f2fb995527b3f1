/*
 * Suspending block that scrolls the horizontal grid state to the offset nowScrollPx derives from
 * its inputs.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Animates the horizontal scroll to the "now" position.
private class EpgNowScroller(
    private val hState: ScrollState,
    private val density: Density,
    private val windowStart: Long,
    private val nowMs: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // animateScrollTo suspends until the animation ends, so the calling coroutine finishes
        // only after scrolling.
        hState.animateScrollTo(nowScrollPx(density, windowStart, nowMs))
    }
}
