/*
 * Renders one watch progress entry as a 150 dp poster card with its title, resolved poster image
 * and fraction as progress; a click passes the entry to onResume.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.PosterCard
import com.elredex.core.model.WatchProgress
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.components.rememberResolvedImage

class WatchProgressItem(
    private val items: List<WatchProgress>,
    private val graph: AppGraph,
    private val onResume: (WatchProgress) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // The poster URL is resolved through the graph's contentResolver, and the card gets the
        // resolved value rather than the raw URL.
        val image by rememberResolvedImage(p.posterUrl, graph.contentResolver)
        PosterCard(
            title = p.title,
            posterUrl = image,
            onClick = remember(onResume, p) { { onResume(p) } },
            progress = p.fraction,
            width = 150.dp,
        )
    }
}
