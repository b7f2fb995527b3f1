package com.elredex.desktop.ui

import com.elredex.core.model.ChannelProgram

// Default content type for list items: none.
object ChannelProgramNoContentType : ((ChannelProgram) -> Any?) {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: ChannelProgram): Any? = null
}
