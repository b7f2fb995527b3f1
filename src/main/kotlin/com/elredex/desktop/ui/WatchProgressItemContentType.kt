/*
 * Maps a list index to a content type by applying contentType to that index's watch progress.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.WatchProgress

class WatchProgressItemContentType(
    private val contentType: (WatchProgress) -> Any?,
    private val items: List<WatchProgress>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
