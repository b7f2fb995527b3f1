/*
 * Draws parts of a program-guide grid: a vertical "now" marker positioned by time and the
 * fixed-width channel cell that heads each row. Both NowLine and nowOffset turn elapsed
 * milliseconds since the window start into a horizontal offset through msToDp, so the marker and
 * any caller of nowOffset agree on position.
 */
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

private val CHANNEL_WIDTH = 200.dp // channel column width
internal val ROW_HEIGHT = 72.dp // one row per channel

@Composable
private fun NowLine(nowMs: Long, windowStart: Long, height: Dp) {
    // If now is before windowStart the difference is negative and is clamped to 0, so the marker
    // sits at the grid's left edge instead of off-screen.
    val offset = msToDp((nowMs - windowStart).coerceAtLeast(0L))
    Box(
        Modifier
            .offset(x = offset)
            .width(2.dp)
            .height(height)
            .background(MaterialTheme.colorScheme.primary),
    )
}

/** "Now" x-position relative to [windowStart], clamped at zero. */
internal fun nowOffset(nowMs: Long, windowStart: Long): androidx.compose.ui.unit.Dp = msToDp((nowMs - windowStart).coerceAtLeast(0L))

/**
 * Renders number, logo and name in one row of ROW_HEIGHT so it lines up with the programme row
 * beside it.
 */
@Composable
internal fun ChannelCell(
    graph: AppGraph,
    channel: Channel,
    onClick: () -> Unit,
) {
    // The end padding comes before background and clickable, so a 4dp gap is left outside the
    // tinted, clickable area; the later 6dp padding insets content inside it.
    Row(
        modifier =
            Modifier
                .width(CHANNEL_WIDTH)
                .height(ROW_HEIGHT)
                .padding(end = 4.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceContainerLow,
                    MaterialTheme.shapes.medium,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null channel number shows as empty text, but the fixed 28dp width keeps logos aligned
        // across rows.
        Text(
            channel.number?.toString() ?: "",
            modifier = Modifier.width(28.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
        // Passes the first two characters of the name, or the whole name if shorter.
        RemoteImage(
            channel.logoUrl,
            graph.contentResolver,
            Modifier.size(36.dp),
            ContentScale.Fit,
            channel.name.take(2),
        )
        Text(
            channel.name,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
