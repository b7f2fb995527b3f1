package com.elredex.desktop.ui

import com.elredex.core.model.Channel

// Default content type for list items: none.
object ChannelNoContentType : ((Channel) -> Any?) {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Channel): Any? = null
}
