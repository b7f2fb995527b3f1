/*
 * Returns null as the content type for every channel passed in.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

object ChannelDefaultContentType : Function1<Channel, Any?> {
    override fun invoke(channel: Channel): Any? = null
}
