package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram

/** Sets the detail pair to this channel and program. */
internal class ShowDetailAction(
  private val channel: Channel,
  private val program: EpgProgram,
  private val detail: MutableState<Pair<Channel, EpgProgram>?>,
) : () -> Unit {
  override fun invoke() {
    // Assigning a new pair replaces any earlier selection in this state.
    detail.value = channel to program
  }
}
