/*
 * Maps a list index to the key of the program at that index.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.ChannelProgram

class ChannelProgramItemKey(
    private val key: (ChannelProgram) -> Any,
    private val items: List<ChannelProgram>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any =
        key(items[index])
}
