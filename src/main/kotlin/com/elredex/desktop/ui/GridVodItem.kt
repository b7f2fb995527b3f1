/*
 * Grid cell content for one VOD item. It fetches the item by index and draws a VodPoster with the
 * app graph and a click action that hands the item to onOpen.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elredex.core.model.VodItem
import com.elredex.desktop.app.AppGraph

internal class GridVodItem(
    private val items: List<VodItem>,
    private val graph: AppGraph,
    private val onOpen: (VodItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Remembered per callback and item, so recompositions reuse the same action object.
        val onClick = remember(onOpen, item) { OpenVodItemAction(onOpen, item) }
        VodPoster(item, graph, onClick)
    }
}
