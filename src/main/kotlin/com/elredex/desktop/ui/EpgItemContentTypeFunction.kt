package com.elredex.desktop.ui

/** LazyListScope.items contentType lambda: delegates to the list's
 *  `contentType` function over the captured items list. */
internal class EpgItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
