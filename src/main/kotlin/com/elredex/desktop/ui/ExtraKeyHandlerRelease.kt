/*
 * Clears the controller's extra key handler when the Compose effect is disposed.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

class ExtraKeyHandlerRelease(
    private val controller: PlaybackController,
) : DisposableEffectResult {
    override fun dispose() = controller.setExtraKeyHandler(null)
}
