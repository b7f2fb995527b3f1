/*
 * Maps a list index to a content type by applying contentType to that index's channel.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

class ChannelItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
