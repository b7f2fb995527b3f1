/*
 * Calls the play callback for one channel when a pointer event is a primary-button press whose
 * underlying AWT mouse event reports a double click.
 */
package com.elredex.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isPrimaryPressed
import com.elredex.core.model.Channel
import java.awt.event.MouseEvent

internal class ChannelDoubleClick(
    private val onPlay: (Channel) -> Unit,
    private val channel: Channel,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        // A triple click reports clickCount 3 and does not fire.
        if (event.buttons.isPrimaryPressed && event.nativeEvent.let { it is MouseEvent && it.clickCount == 2 }) {
            onPlay(channel)
        }
    }
}
