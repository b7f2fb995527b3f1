/*
 * Maps a list index to the content type of the category at that index.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Category

class CategoryContentTypeAt(
    private val contentType: Function1<Category, Any?>,
    private val items: List<Category>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
