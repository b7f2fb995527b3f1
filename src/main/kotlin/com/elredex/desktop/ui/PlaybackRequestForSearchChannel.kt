/*
 * Serves a channel picked from search results, looking up its playback request lazily, possibly
 * getting null.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

internal class PlaybackRequestForSearchChannel(
    private val state: AppState,
    private val channel: Channel,
) : suspend () -> PlaybackRequest? {
    override suspend fun invoke(): PlaybackRequest? = state.playback.forChannel(channel)
}
