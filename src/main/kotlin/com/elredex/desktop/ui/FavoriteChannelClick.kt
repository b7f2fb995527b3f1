/*
 * No-argument click action that passes one captured channel to the play callback.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel

private class FavoriteChannelClick(
  private val onPlayChannel: (Channel) -> Unit,
  private val channel: Channel,
) : Function0<Unit> {
  override fun invoke() {
    onPlayChannel(channel)
  }
}
