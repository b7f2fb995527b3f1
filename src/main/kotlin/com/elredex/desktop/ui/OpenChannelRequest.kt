/*
 * Obtains a channel's playback request from the state's playback, which may return null.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

internal suspend fun openChannelRequest(state: AppState, channel: Channel): PlaybackRequest? =
    state.playback.forChannel(channel)
