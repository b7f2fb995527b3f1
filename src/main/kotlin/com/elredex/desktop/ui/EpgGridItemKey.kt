package com.elredex.desktop.ui

// Maps an item index to the key of the item at that index.
private class EpgGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items; out-of-range indices throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
