/*
 * Adapts a per-item key function to index-based lookup over one list.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

private class HomeVodItemKey(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
