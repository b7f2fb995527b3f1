/*
 * Draws one program as a clickable block on a horizontally scrolling time grid. The program's span
 * is clipped to the visible window and converted with msToDp into the block's x offset and width.
 * The block is tinted and its title bolded while the program airs at nowMs. The caller's
 * ScrollState slides the text right as the grid scrolls past the block's left edge, so the label
 * stays in view.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elredex.core.model.EpgProgram

/**
 * Blocks use this minus 2dp, which leaves a gap between rows.
 */
private val ROW_HEIGHT = 56.dp

/**
 * One program cell on the time grid: placed and sized by its clipped time span,
 * coloured by whether it is airing, showing its title and clock times.
 */
@Composable
private fun ProgramBlock(
    p: EpgProgram,
    nowMs: Long,
    windowStart: Long,
    windowEnd: Long,
    scroll: ScrollState,
    onClick: () -> Unit,
) {
    // Clips the span to the window: a 9:00–10:00 program in a 9:30–12:00 window is drawn from
    // 9:30.
    val start = p.startMs.coerceAtLeast(windowStart)
    val end = p.endMs.coerceAtMost(windowEnd)
    // Programs wholly outside the window, or clipped to nothing, draw nothing.
    if (end <= start) return
    val airing = p.isAiringAt(nowMs)
    val bg = if (airing) MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
    else MaterialTheme.colorScheme.surfaceContainerLow
    val fg = if (airing) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    val density = LocalDensity.current
    val leftPx = with(density) { msToDp(start - windowStart).roundToPx() }
    // 2dp is trimmed to separate adjacent blocks, and the 2dp floor keeps very short programs
    // visible.
    val widthDp = (msToDp(end - start) - 2.dp).coerceAtLeast(2.dp)
    // Caps the text shift so 72dp of block stays for the text: a 200dp block allows up to 128dp,
    // and blocks under 72dp never shift.
    val maxInsetPx = with(density) { (widthDp - 72.dp).coerceAtLeast(0.dp).roundToPx() }
    Box(
        modifier = Modifier
            .offset(x = msToDp(start - windowStart), y = 0.dp)
            .width(widthDp)
            .height(ROW_HEIGHT - 2.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(bg)
            .clickable(onClick = onClick),
    ) {
        // The lambda offset reads scroll.value when the column is placed, so scrolling moves the
        // text without rebuilding the block.
        Column(
            modifier = Modifier
                // Shifts the text inside the block as the grid scrolls past its left edge
                .offset(
                    remember<Density.() -> IntOffset>(scroll, leftPx, maxInsetPx) {
                        {
                            // Shift is how far the scroll has passed the block's left edge,
                            // clamped: with leftPx 300 and cap 128, scroll 350 gives 50, scroll
                            // 500 gives 128, and scroll 200 gives 0.
                            val dx = (scroll.value - leftPx).coerceIn(0, maxInsetPx)
                            IntOffset(x = dx, y = 0)
                        }
                    }
                )
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                p.title,
                color = fg,
                fontWeight = if (airing) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows the program's full times, not the clipped span.
            Text(
                clockTime(p.startMs) + " – " + clockTime(p.endMs),
                color = fg,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
