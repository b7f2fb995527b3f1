/*
 * A content-type function that returns null for any item.
 */
package com.elredex.desktop.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
