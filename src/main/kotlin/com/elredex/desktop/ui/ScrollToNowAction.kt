/*
 * Animates a horizontal scroll state to the pixel offset for the current time, computed by
 * nowScrollPx from the window start and the current-time state.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/** Animates the horizontal scroll to the current time position. */
internal class ScrollToNowAction(
  private val hState: ScrollState,
  private val density: Density,
  private val windowStart: Long,
  private val nowMs: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the scroll animation finishes or is cancelled.
    hState.animateScrollTo(nowScrollPx(density, windowStart, nowMs))
  }
}
