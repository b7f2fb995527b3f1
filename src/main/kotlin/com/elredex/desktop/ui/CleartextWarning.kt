package com.elredex.desktop.ui

/** Tells whether a URL uses plain `http://`. */
object CleartextWarning {

    fun isCleartext(url: String): Boolean =
        url.trim().startsWith("http://", ignoreCase = true)
}
