/*
 * Click handler that hands its stored channel to the onPlay callback when invoked.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

// Channel click: plays the channel.
private class EpgPlayAction(
    private val onPlay: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onPlay(channel)
    }
}
