package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elredex.core.model.EpgProgram

// Draws one program's bar in the guide grid, positioned by its start and end
// times within the visible window.
@Composable
internal fun ProgramBlock(
    p: EpgProgram,
    nowMs: Long,
    windowStart: Long,
    windowEnd: Long,
    scroll: ScrollState,
    onClick: () -> Unit,
) {
    val start = p.startMs.coerceAtLeast(windowStart)
    val end = p.endMs.coerceAtMost(windowEnd)
    // Programs wholly outside the window, or of zero length, draw nothing.
    if (end <= start) return
    val airing = p.isAiringAt(nowMs)
    val bg = if (airing) MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
    else MaterialTheme.colorScheme.surfaceContainerLow
    val fg = if (airing) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    // Block's left position in pixels and how far its content may shift right;
    // both feed the sticky content offset below.
    val density = LocalDensity.current
    // Same position as the Box offset, but in pixels so it can be compared with scroll.value.
    val leftPx = with(density) { msToDp(start - windowStart).roundToPx() }
    // The 2dp taken off leaves a gap between neighbouring blocks. The 2dp floor keeps very short
    // programs visible.
    val widthDp = (msToDp(end - start) - 2.dp).coerceAtLeast(2.dp)
    // Leaves at least 72dp of the block for content. For example, a 200dp block may shift its text
    // by at most 128dp; blocks under 72dp never shift.
    val maxInsetPx = with(density) {
        (widthDp - 72.dp).coerceAtLeast(0.dp).roundToPx()
    }
    Box(
        modifier = Modifier
            .offset(x = msToDp(start - windowStart))
            .width(widthDp)
            .height(ROW_HEIGHT - 2.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(bg)
            .clickable(onClick = onClick),
    ) {
        Column(
            modifier = Modifier
                // Sticky: shift the content right by however far past the screen's left edge
                // the block has scrolled, but never more than maxInsetPx.
                .offset(
                    remember<Density.() -> IntOffset>(scroll, leftPx, maxInsetPx) {
                        { IntOffset((scroll.value - leftPx).coerceIn(0, maxInsetPx), 0) }
                    },
                )
                .padding(horizontal = 6.dp, vertical = 4.dp),
        ) {
            Text(
                p.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (airing) FontWeight.Bold else FontWeight.Normal,
                color = fg,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows the program's own times, not the window-clipped ones.
            Text(
                "${clockTime(p.startMs)} – ${clockTime(p.endMs)}",
                maxLines = 1,
                color = fg,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
