/*
 * Lays out one search result as a row inside a column. The row holds a fixed-size remote image,
 * loaded through the graph's content resolver, and then a flexible text column. The text column
 * shows a one-line title, cut off with an ellipsis, and a secondary line that appears only when
 * there is something to show.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SearchResult
import com.elredex.desktop.app.AppGraph

/** One search result row: thumbnail, title, and a line with start time and subtitle. */
@Composable
internal fun ColumnScope.SearchResultRow(
    result: SearchResult,
    graph: AppGraph,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        RemoteImage(
            url = result.imageUrl,
            resolver = graph.contentResolver,
            modifier = Modifier.size(width = 56.dp, height = 40.dp),
        )

        // A weight of 1 gives this column the width left after the 56 dp image and the spacing, so
        // a long title is ellipsized rather than widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = result.title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The start time is formatted only when it is present; a null startMs leaves it out of
            // the secondary line.
            val startText = result.startMs?.let { clockTime(it) }
            // Null parts are dropped before joining: with both parts the text is "start  ·
            // subtitle", and with only one part it is that part alone, with no separator.
            val sub = listOfNotNull(startText, result.subtitle).joinToString("  ·  ")
            // With neither a start time nor a subtitle the joined string is empty, and the second
            // text line is not composed at all.
            if (sub.isNotEmpty()) {
                Text(
                    text = sub,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
