/*
 * Maps a list index to a content type by applying contentType to that index's program.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.ChannelProgram

class ChannelProgramItemContentType(
    private val contentType: (ChannelProgram) -> Any?,
    private val items: List<ChannelProgram>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
