/*
 * Renders one row of the EPG grid: a channel cell that plays the channel when clicked, and a
 * timeline of that channel's programs laid over a box of the given total width inside a horizontal
 * scroll. Programs come from a shared map keyed by EPG channel id. A missing key draws no program
 * blocks, while a present but empty list shows a placeholder at the current time. Click handlers
 * are small Function0 classes created inside remember, so they keep the same instance across
 * recompositions.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph

/**
 * Click target for the channel cell that forwards this one channel to the play callback.
 */
private class ChannelPlayAction(private val onPlay: (Channel) -> Unit, private val channel: Channel) : Function0<Unit> {
    override fun invoke() {
        onPlay(channel)
    }
}

/**
 * Click target for a program block that opens that program's details by writing it into the shared
 * detail state.
 */
private class ProgramDetailAction(private val channel: Channel, private val p: EpgProgram,
        private val detail: MutableState<EpgProgram?>) : Function0<Unit> {
    override fun invoke() {
        detail.value = p
    }
}

/**
 * One row of the EPG grid: the channel cell on the left and the horizontally
 * scrolled timeline with the channel's programs and the "now" line on the right.
 */
@Composable
internal fun LazyItemScope.ChannelRowContent(
        channel: Channel,
        graph: AppGraph,
        onPlay: (Channel) -> Unit,
        hState: ScrollState,
        totalWidth: Dp,
        loaded: SnapshotStateMap<String, List<EpgProgram>>,
        texts: Texts,
        windowStart: Long,
        nowMs: MutableState<Long>,
        windowEnd: Long,
        detail: MutableState<EpgProgram?>) {
    Row(modifier = Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(vertical = 1.dp)) {
        // Keyed on onPlay and channel, so a new action is built only when either of them changes.
        ChannelCell(graph, channel, remember(onPlay, channel) { ChannelPlayAction(onPlay, channel) })
        Box(modifier = Modifier.weight(1f).horizontalScroll(hState)) {
            Box(modifier = Modifier.width(totalWidth).height(ROW_HEIGHT)) {
                // A channel with no EPG id, or whose EPG is not in the map yet, gets an empty list
                // and draws nothing here.
                val programs = channel.epgChannelId?.let { loaded[it] } ?: emptyList()
                val epgChannelId = channel.epgChannelId
                // EPG for this channel was loaded but contains no programs
                if (programs.isEmpty() && epgChannelId != null && loaded.containsKey(epgChannelId)) {
                    // The placeholder is offset to the current time's position, so it shows up in
                    // the part of the timeline that is visible around now.
                    Text(
                        text = texts.epgNoProgram,
                        modifier = Modifier.offset(x = nowOffset(nowMs.value, windowStart)).padding(8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Reading nowMs.value during composition makes this row recompose whenever the
                // clock state changes.
                programs.forEach { p ->
                    ProgramBlock(p, nowMs.value, windowStart, windowEnd, hState,
                        remember(channel, p) { ProgramDetailAction(channel, p, detail) })
                }
                // Drawn after the program blocks, so the now line sits on top of them in the Box.
                NowLine(nowMs.value, windowStart, ROW_HEIGHT)
            }
        }
    }
}
