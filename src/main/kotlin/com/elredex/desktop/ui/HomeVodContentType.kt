/*
 * Adapts a per-item content-type function to index-based lookup over one list.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

private class HomeVodContentType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
