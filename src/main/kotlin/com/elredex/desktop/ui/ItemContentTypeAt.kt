/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.elredex.desktop.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
