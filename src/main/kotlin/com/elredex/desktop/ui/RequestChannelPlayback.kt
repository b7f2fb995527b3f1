package com.elredex.desktop.ui

import com.elredex.core.model.Channel

/** Resolves the playback request for [channel] when invoked. */
internal fun channelRequest(state: AppState, channel: Channel): suspend () -> PlaybackRequest? =
    { state.playback.forChannel(channel) }
