/*
 * Renders a poster card for one lazy-list index, resolving the item's poster through the graph's
 * content resolver and opening the item when clicked.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.component.PosterCard
import com.elredex.core.model.VodItem
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.components.rememberResolvedImage

/**
 * Implements the composable (LazyItemScope, Int) function type, so an instance can be passed as
 * lazy-list item content.
 */
private class HomeVodItemContent(
    private val items: List<VodItem>,
    private val graph: AppGraph,
    private val onOpen: (VodItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws.
        val item = items[index]
        // Delegated state, so the card recomposes when the resolved image for posterUrl changes.
        val image by rememberResolvedImage(item.posterUrl, graph.contentResolver)
        // The click action is remembered per onOpen and item, so recompositions reuse one instance
        // until either changes.
        PosterCard(
            title = item.title,
            posterUrl = image,
            onClick = remember(onOpen, item) { OpenItemAction(onOpen, item) },
            subtitle = item.year?.toString(),
            width = 150.dp,
        )
    }
}
