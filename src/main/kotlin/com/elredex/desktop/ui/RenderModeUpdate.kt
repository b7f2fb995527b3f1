/*
 * Turns AppState.updateRenderMode into a plain function value that takes a RenderMode and returns
 * nothing.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.RenderMode

internal class RenderModeUpdate(
    private val state: AppState,
) : (RenderMode) -> Unit {
    override fun invoke(mode: RenderMode) {
        state.updateRenderMode(mode)
    }
}
