/*
 * Collects first/last visible index pairs and fetches programmes for nearby channels whose EPG ids
 * are not yet in loaded.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Loads the EPG window for the visible channel range +-6 and writes the
// program lists into loaded; a failed load stores empty lists.
private class EpgWindowLoader(
    private val channels: List<Channel>,
    private val scope: CoroutineScope,
    private val loaded: SnapshotStateMap<String, List<EpgProgram>>,
    private val graph: AppGraph,
    private val windowStart: Long,
    private val windowEnd: Long,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val first = value.first
        val last = value.second
        if (channels.isEmpty()) return
        // Example: first 3, last 10, 40 channels gives from 0, to 16.
        val from = (first - 6).coerceAtLeast(0)
        val to = (last + 6).coerceAtMost(channels.lastIndex)
        // Keeps only EPG ids not already in loaded, once each.
        val ids = channels.subList(from, to + 1)
            .mapNotNull { it.epgChannelId }
            .filter { !loaded.containsKey(it) }
            .distinct()
        if (ids.isNotEmpty()) {
            val result = try {
                graph.live.programsInWindow(ids, windowStart, windowEnd)
            } catch (e: Throwable) {
                emptyMap()
            }
            // Each requested id gets an entry even if absent from the result, so it is not fetched
            // again.
            for (id in ids) {
                loaded[id] = result[id] ?: emptyList()
            }
        }
    }
}
