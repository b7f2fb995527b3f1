/*
 * Wraps one channel as a suspend loader that returns state.playback's request for that channel.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

private class ChannelPlaybackLoader(
    private val state: AppState,
    private val channel: Channel,
) : suspend () -> PlaybackRequest? {
    override suspend fun invoke() = state.playback.forChannel(channel)
}
