package com.elredex.desktop.ui

import com.elredex.core.model.Channel

// Resolves the playback request for a channel.
internal class ChannelPlaybackLambda(private val state: AppState, private val channel: Channel) : suspend () -> PlaybackRequest? {
    /**
     * Resolved afresh on each call and may return null.
     */
    override suspend fun invoke(): PlaybackRequest? = state.playback.forChannel(channel)
}
