package com.elredex.desktop.ui

import com.elredex.core.model.Channel

/** 位置 index の要素に [contentType] を適用して一覧の contentType を返す。 */
internal class ChannelPickerContentTypeAt(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so index must be within range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
