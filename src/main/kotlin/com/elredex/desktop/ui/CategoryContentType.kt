/*
 * Adapts a per-category content-type function to the index-based form lazy lists take.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Category

internal class CategoryContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
