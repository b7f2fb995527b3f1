package com.elredex.desktop.ui

/** LazyListScope.items default contentType lambda: every item maps to null. */
internal object EpgNullContentType : (Any?) -> Any? {
    /**
     * Null for every item puts them all in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
