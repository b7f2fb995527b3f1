package com.elredex.desktop.ui

/** LazyListScope.items key lambda: delegates to the list's `key` function
 *  over the captured items list. */
internal class EpgItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws, and keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
