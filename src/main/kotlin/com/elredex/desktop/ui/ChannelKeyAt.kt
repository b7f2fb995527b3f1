/*
 * Maps a list index to the key of the channel at that index.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

class ChannelKeyAt(
    private val key: Function1<Channel, Any>,
    private val items: List<Channel>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
