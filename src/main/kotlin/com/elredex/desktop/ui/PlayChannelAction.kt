package com.elredex.desktop.ui

import com.elredex.core.model.Channel

/** Invokes `onPlay` with the channel. */
internal class PlayChannelAction(private val onPlay: (Channel) -> Unit, private val channel: Channel) : () -> Unit {
  /**
   * The channel is fixed at construction, so every call passes the same one.
   */
  override fun invoke() = onPlay(channel)
}
