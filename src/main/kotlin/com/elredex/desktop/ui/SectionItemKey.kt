package com.elredex.desktop.ui

/** Content type lambda for section items: every item has no content type. */
object SectionItemKey : (Any?) -> Any? {
    /**
     * Null for every argument, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
