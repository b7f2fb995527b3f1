/*
 * Builds one EPG timeline row per channel inside a lazy list, plus the buttons shown in a
 * program's detail row. Each row pairs a fixed channel column with a program strip driven by the
 * shared horizontal ScrollState, so every row scrolls together. Program blocks are placed by
 * converting epoch milliseconds to dp through PxPerHour, clamped to the window. Clicking a block
 * stores the channel/program pair in the shared detail state, and the buttons here read or clear
 * that same state.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds part of the EpgGridScreen top-level functions: the channel list items
// and the buttons of the program detail row (play, close, reminder).

private fun LazyListScope.channelItems(
    channels: List<Channel>,
    graph: AppGraph,
    onPlay: (Channel) -> Unit,
    hState: ScrollState,
    totalWidth: Float,
    loaded: SnapshotStateMap<String, List<EpgProgram>>,
    texts: Texts,
    windowStart: Long,
    nowMs: MutableState<Long>,
    windowEnd: Long,
    detail: MutableState<Pair<Channel, EpgProgram>?>,
) {
    // Items are keyed by channel id so rows keep their identity when the list changes; Compose's
    // lazy list rejects duplicate keys, so ids must be unique.
    items(channels, key = { it.id }) { ch ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .height(62.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: channel name
            Row(
                modifier = Modifier
                    .width(ChannelColWidth)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChannelLogo(
                    name = ch.name,
                    imageUrl = ch.logoUrl,
                    size = 24.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = ch.name,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                )
            }

            // Channels whose programs are not yet in the loaded map get an empty strip instead of
            // failing.
            val channelPrograms = loaded[ch.id].orEmpty()

            // weight(1f) gives the strip all width left after the channel column. Passing the same
            // hState to every row keeps all strips horizontally aligned.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clipToBounds()
                    .horizontalScroll(hState),
            ) {
                // The inner Box is as wide as the whole window, giving the scroll its full extent;
                // blocks inside it are positioned absolutely by offset.
                Box(
                    Modifier
                        .width(totalWidth.dp)
                        .height(62.dp),
                ) {
                    // Each program is clipped to the window first, so one that started before
                    // windowStart is drawn from the left edge. For example, 23:30–01:00 with the
                    // window starting at 00:00 yields left 0 and a width of one hour.
                    channelPrograms.forEach { p ->
                        val clampedStart = maxOf(p.startMs, windowStart)
                        val clampedEnd = minOf(p.endMs, windowEnd)
                        // Programs entirely outside the window, or of zero length after clipping,
                        // are skipped.
                        if (clampedStart >= clampedEnd) return@forEach

                        // Milliseconds become hours and then dp. A program starting 90 minutes
                        // after windowStart sits at 1.5 × PxPerHour dp.
                        val left = ((clampedStart - windowStart) / 3_600_000f) * PxPerHour
                        val w = ((clampedEnd - clampedStart) / 3_600_000f) * PxPerHour
                        // Uses the unclipped times: a program is current when start ≤ now < end,
                        // so it stops being current exactly at its end.
                        val isNow = p.startMs <= nowMs.value && p.endMs > nowMs.value

                        // The outer padding comes before clip and background, leaving a 1 dp gap
                        // between adjacent blocks.
                        Box(
                            modifier = Modifier
                                .offset(left.dp)
                                .width(w.dp)
                                .fillMaxHeight()
                                .padding(horizontal = 1.dp, vertical = 2.dp)
                                .clip(MaterialTheme.shapes.extraSmall)
                                .background(
                                    if (isNow) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)
                                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                                )
                                .clickable { detail.value = ch to p }
                                .padding(horizontal = 5.dp, vertical = 3.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Column {
                                Text(
                                    text = p.startMs.timeHm(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (isNow) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(
                                    text = p.title,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * When the program is airing, a play button clears the detail state before calling onPlay;
 * otherwise only a close button is offered.
 */
@Composable
private fun actionButton(
    airing: Boolean,
    onPlay: (Channel) -> Unit,
    channel: Channel,
    detail: MutableState<Pair<Channel, EpgProgram>?>,
    texts: Texts,
) {
    if (airing) {
        // Keyed on onPlay and channel, so the remembered lambda is rebuilt when either changes.
        val playClick = remember(onPlay, channel) {
            {
                detail.value = null
                onPlay(channel)
            }
        }
        GlassButton(
            onClick = playClick,
            icon = C0reIcons.play,
        ) { Text(texts.epgPlay) }
    } else {
        // Remembered without keys, so it keeps the detail state captured on first composition.
        val closeClick = remember { { detail.value = null } }
        TextButton(onClick = closeClick) { Text(texts.epgClose) }
    }
}

@Composable
private fun closeButton(
    detail: MutableState<Pair<Channel, EpgProgram>?>,
    texts: Texts,
) {
    val closeClick = remember { { detail.value = null } }
    TextButton(onClick = closeClick) { Text(texts.epgClose) }
}

@Composable
private fun reminderButton(
    scope: CoroutineScope,
    hasReminder: State<Boolean>,
    graph: AppGraph,
    p: EpgProgram,
    channel: Channel,
    texts: Texts,
) {
    // Keys include the program and channel, so the lambda is rebuilt for each program instead of
    // toggling a stale one.
    val toggleClick = remember(scope, hasReminder, graph, p, channel) {
        {
            // toggleReminder runs in a coroutine on scope, so the click handler returns at once.
            scope.launch { toggleReminder(graph, p, channel, hasReminder) }
            // Returning Unit makes the lambda () -> Unit rather than returning the Job, matching
            // onClick's type.
            Unit
        }
    }
    TextButton(onClick = toggleClick) {
        // Reading hasReminder.value here recomposes the label whenever the reminder state changes.
        Text(
            if (hasReminder.value) texts.reminderRemove else texts.reminderSet,
        )
    }
}
