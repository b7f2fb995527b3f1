package com.elredex.desktop.ui

import com.elredex.core.model.Channel

/**
 * [ChannelPickerDialog] の行クリック処理。保持した [channel] を [onPick] に渡す。
 */
internal class ChannelPickAction(
    private val onPick: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    /**
     * Passes the channel captured at construction, not whatever row is current.
     */
    override fun invoke() {
        onPick(channel)
    }
}
