/*
 * Turns an item index into the content type of that item.
 */
package com.elredex.desktop.ui

private class EpgGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
