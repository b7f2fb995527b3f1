/*
 * Maps a list index to the key the given function yields for the category there.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Category

class CategoryKeyAt(
    private val key: Function1<Category, Any>,
    private val items: List<Category>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
