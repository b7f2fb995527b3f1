/*
 * No-argument click action that plays the channel of a program entry through the given callback.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel
import com.elredex.core.model.ChannelProgram

private class ChannelProgramClick(
  private val onPlayChannel: (Channel) -> Unit,
  private val entry: ChannelProgram,
) : Function0<Unit> {
  override fun invoke() {
    onPlayChannel(entry.channel)
  }
}
