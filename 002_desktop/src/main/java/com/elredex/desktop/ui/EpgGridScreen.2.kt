package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elredex.core.model.Channel
import com.elredex.desktop.app.AppGraph

private val CHANNEL_WIDTH = 176.dp
private val ROW_HEIGHT = 56.dp

/** Horizontal offset of [nowMs] within the grid, never left of the window start. */
private fun nowOffset(nowMs: Long, windowStart: Long) =
    msToDp((nowMs - windowStart).coerceAtLeast(0))

@Composable
private fun NowLine(nowMs: Long, windowStart: Long, height: Dp) {
    // A 2dp-wide bar; a time before windowStart is pinned to the grid's left edge.
    Box(
        modifier =
            Modifier
                .offset(x = nowOffset(nowMs, windowStart))
                .width(2.dp)
                .height(height)
                .background(MaterialTheme.colorScheme.primary),
    )
}

@Composable
private fun ChannelCell(
    graph: AppGraph,
    channel: Channel,
    onClick: () -> Unit,
) {
    // Modifier order matters: the end padding sits outside the background and click area, leaving
    // a 4dp gap inside the 176dp width. The 6dp padding after clickable insets the content while
    // keeping its edges clickable.
    Row(
        modifier =
            Modifier
                .width(CHANNEL_WIDTH)
                .height(ROW_HEIGHT)
                .padding(end = 4.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceContainerLow,
                    MaterialTheme.shapes.medium,
                ).clickable(onClick = onClick)
                .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp width keeps logos and names aligned across rows even when number is null
        // and the text is empty.
        Text(
            text = channel.number?.toString() ?: "",
            modifier = Modifier.width(28.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        // Shows the first two characters of the name, or fewer for shorter names, when no logo is
        // drawn.
        RemoteImage(
            url = channel.logoUrl,
            contentResolver = graph.contentResolver,
            modifier = Modifier.size(36.dp),
            contentScale = ContentScale.Fit,
            fallback = channel.name.take(2),
        )
        Text(
            channel.name,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
