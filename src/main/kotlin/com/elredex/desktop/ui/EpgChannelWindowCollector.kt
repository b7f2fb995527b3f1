/*
 * Fetches EPG programs for channels near each emitted visible index range, caching results by EPG
 * channel id in a shared snapshot map for a fixed time window.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Loads EPG programs for the visible channel range plus an overscan of 6 rows. */
internal class EpgChannelWindowCollector(
  private val scope: CoroutineScope,
  private val channels: State<List<Channel>>,
  private val loaded: SnapshotStateMap<String, List<EpgProgram>>,
  private val graph: AppGraph,
  private val windowStart: Long,
  private val windowEnd: Long,
) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(window: Pair<Int, Int>) {
    val (first, last) = window
    if (channels.value.isEmpty()) return
    // Pads six rows on each side and clamps to the list: range (2, 10) over 12 channels yields
    // 0..11.
    val from = (first - 6).coerceAtLeast(0)
    val to = (last + 6).coerceAtMost(channels.value.lastIndex)
    val ids =
      channels.value
        .subList(from, to + 1)
        .mapNotNull { it.epgChannelId }
        .filterNot { it in loaded }
        .distinct()
    if (ids.isEmpty()) return
    // A failure is swallowed and nothing is cached, so those ids are retried on a later emission.
    val byId =
      scope
        .runCatching { graph.live.programsInWindow(ids, windowStart, windowEnd) }
        .getOrNull() ?: return
    // Ids absent from the result get an empty list so they are not requested again.
    ids.forEach { loaded[it] = byId[it].orEmpty() }
  }
}
