/*
 * Maps a list index to a non-null key by applying key to that item.
 */
package com.elredex.desktop.ui

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
