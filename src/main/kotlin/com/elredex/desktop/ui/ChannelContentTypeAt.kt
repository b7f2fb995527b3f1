/*
 * Maps a list index to the content type of the channel at that index.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

class ChannelContentTypeAt(
    private val contentType: Function1<Channel, Any?>,
    private val items: List<Channel>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
