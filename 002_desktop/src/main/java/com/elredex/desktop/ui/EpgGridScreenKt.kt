/*
 * Small Compose helpers for a program-guide grid: one-line getters and setters over State and
 * MutableState holders, a chip row that writes the chosen filter id into a shared MutableState, a
 * "now" label, the pixel offset of the current half-hour slot, and a pointer handler that turns
 * Shift plus wheel into horizontal scrolling.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram

/**
 * These accessors only read or write .value, so calling them during composition subscribes the
 * caller to later changes of that state.
 */
private fun isRemindersOn(remindersOn: State<Boolean>) = remindersOn.value

private fun hasReminder(remindersOn: State<Boolean>) = remindersOn.value

private fun hiddenOrNull(hiddenCategoryIds: State<Set<Long>>) = hiddenCategoryIds.value

private fun allCategories(categories: State<List<Category>>) = categories.value

private fun selectedCategory(selectedCategory: MutableState<Long>) = selectedCategory.value

private fun setSelectedCategory(selectedCategory: MutableState<Long>, v: Long) { selectedCategory.value = v }

private fun rawChannels(channels: State<List<Channel>>) = channels.value

private fun nowMs(nowMs: MutableState<Long>) = nowMs.value

private fun setNowMs(nowMs: MutableState<Long>, v: Long) { nowMs.value = v }

private fun detail(detail: MutableState<Pair<Channel, EpgProgram>?>) = detail.value

private fun setDetail(detail: MutableState<Pair<Channel, EpgProgram>?>, v: Pair<Channel, EpgProgram>?) { detail.value = v }

// nowMs pixel offset within the grid window, rounded down to its half-hour slot
private fun nowScrollPx(density: Density, windowStart: Long, nowMs: MutableState<Long>): Int = with(density) {
    val elapsedMs = nowMs.value - windowStart
    // Integer division floors positive spans to whole 30-minute slots, e.g. 6,000,000 ms elapsed
    // gives 3 steps and 5,400,000 ms.
    val slotSteps = (elapsedMs / 1_800_000L)
    val slotMs = slotSteps * 1_800_000L
    // If nowMs lies before windowStart by more than a slot, the negative offset is clamped to the
    // grid's left edge.
    msToDp(slotMs).dp.toPx().toInt().coerceAtLeast(0)
}

// -1 selects all channels, -2 the favorites, anything else a category id
private fun LazyListScope.categoryRow(
    categories: List<Category>,
    selectedCategory: MutableState<Long>,
    t: Texts,
) {
    item {
        GlassChip(
            label = t.allChannels,
            selected = selectedCategory.value == -1L,
            onClick = { selectedCategory.value = -1L },
        )
    }
    item {
        GlassChip(
            label = t.favorites,
            selected = selectedCategory.value == -2L,
            onClick = { selectedCategory.value = -2L },
        )
    }
    // Category ids serve as lazy-list keys, so they must be unique; Compose rejects duplicate
    // keys.
    items(categories, key = { it.id }) { cat ->
        GlassChip(
            label = cat.name,
            selected = selectedCategory.value == cat.id,
            onClick = { selectedCategory.value = cat.id },
        )
    }
}

@Composable

private fun RowScope.epgNowText(t: Texts) {
    Text(
        t.epgNow,
    )
}

// Shift + mouse wheel scrolls the grid horizontally.

private fun AwaitPointerEventScope.shiftWheelScroll(
    hState: ScrollState,
    ev: PointerEvent,
) {
    if (ev.keyboardModifiers.isShiftPressed) {
        val scrollEvt = ev.changes.firstOrNull()?.scrollDelta ?: return
        // Both axes are summed so either wheel direction scrolls; a delta of 1.0 moves 60 pixels,
        // applied directly without animation.
        val dy = (scrollEvt.y + scrollEvt.x) * 60
        hState.dispatchRawDelta(dy)
        // Consuming the changes keeps other pointer handlers, such as vertical scrolling, from
        // acting on the same wheel event.
        ev.changes.forEach { it.consume() }
    }
}

/**
 * Channel ids serve as stable item keys for channel lists.
 */
private fun channelKey(c: Channel) = c.id
