/*
 * Adapts a per-item span function to the index-based span callback of a lazy grid.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.elredex.core.model.VodItem

internal class GridItemSpanFunction(
    private val span: (LazyGridItemSpanScope, VodItem) -> GridItemSpan,
    private val items: List<VodItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope is passed through unchanged with the item at that index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
