/*
 * Maps a list index to the key of the channel at that index.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

class ChannelItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any =
        key(items[index])
}
