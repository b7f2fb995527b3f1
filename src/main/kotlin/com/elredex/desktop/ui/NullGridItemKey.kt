/*
 * Function object that ignores its argument and always returns null.
 */
package com.elredex.desktop.ui

internal object NullGridItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
