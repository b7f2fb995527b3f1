/*
 * Function object that returns a null key for every item.
 */
package com.elredex.desktop.ui

private object DefaultVodItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
