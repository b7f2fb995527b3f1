/*
 * Delegates a channel's playback request to playback.forChannel, with no local-file step.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

internal suspend fun AppState.channelRequest(channel: Channel) = playback.forChannel(channel)
