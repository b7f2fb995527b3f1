/*
 * Adapts a per-item key function to the index-based key form a lazy grid expects.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

internal class GridItemKey(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
