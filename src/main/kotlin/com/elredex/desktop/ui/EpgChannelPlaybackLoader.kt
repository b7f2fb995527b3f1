/*
 * Has the same loader shape as ChannelPlaybackLoader: a suspend call returning
 * state.playback.forChannel for one channel.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

private class EpgChannelPlaybackLoader(
    private val state: AppState,
    private val channel: Channel,
) : suspend () -> PlaybackRequest? {
    override suspend fun invoke() = state.playback.forChannel(channel)
}
