/*
 * Content-type function that ignores its item and always returns null.
 */
package com.elredex.desktop.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
