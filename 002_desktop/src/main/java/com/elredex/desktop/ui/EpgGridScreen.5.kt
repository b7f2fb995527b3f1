/*
 * Renders an EPG program's title and detail panel, and provides a modifier that shifts content
 * right by how far a scroll state has passed a left edge, up to a cap.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram

@Composable
private fun ProgramTitle(p: EpgProgram) {
    // Titles longer than two lines are cut with an ellipsis.
    Text(
        p.title,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ProgramDetails(channel: Channel, p: EpgProgram, texts: Texts, airing: Boolean,) {
    val start = clockTime(p.startMs)
    val stop = clockTime(p.endMs)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "${channel.name} · $start – $stop",
            style = MaterialTheme.typography.labelLarge,
        )
        // A null, empty or whitespace-only subtitle adds no Text at all, so no blank row or extra
        // spacing appears.
        p.subtitle.takeIf { !it.isNullOrBlank() }?.let {
            Text(
                it,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A missing or blank description falls back to the placeholder from texts.
        Text(p.description?.takeIf { it.isNotBlank() } ?: texts.epgNoDescription)
        // Only programs the caller marks as not airing get the muted notice.
        if (!airing) {
            Text(
                texts.epgNotAiring,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Offsets horizontally by how far the scroll position has passed [leftPx],
 *  clamped to 0..[maxInsetPx]; the scroll value is read at placement time. */
private fun Modifier.scrolledOffset(
    scroll: ScrollState,
    leftPx: Int,
    maxInsetPx: Int,
): Modifier = offset {
    // With leftPx 200 and maxInsetPx 150, scroll 300 gives 100, scroll 500 gives 150, and scroll
    // 100 gives 0, so content never shifts left.
    IntOffset((scroll.value - leftPx).coerceIn(0, maxInsetPx), 0)
}
