/*
 * Adapts a per-category key function to the index-based key form lazy lists expect.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Category

internal class CategoryKey(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
