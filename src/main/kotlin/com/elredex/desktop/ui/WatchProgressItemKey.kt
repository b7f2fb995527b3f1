/*
 * Maps a list index to the key of the watch progress at that index.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.WatchProgress

class WatchProgressItemKey(
    private val key: (WatchProgress) -> Any,
    private val items: List<WatchProgress>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any =
        key(items[index])
}
