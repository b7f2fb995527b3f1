/*
 * Maps a list position to a lazy-list key by applying key to that channel.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

/** 位置 index の要素に [key] を適用して一覧のキーを返す。 */
internal class ChannelPickerKeyAt(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
