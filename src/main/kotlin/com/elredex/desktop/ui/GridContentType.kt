/*
 * Adapts a per-item content-type function to the index-based form a lazy grid takes.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

internal class GridContentType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
