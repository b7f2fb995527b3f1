/*
 * Click handler that writes this channel into shared selection state, so every composable reading
 * that state recomposes.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Channel

internal class SelectChannelAction(
    private val channel: Channel,
    private val selected: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = channel
    }
}
