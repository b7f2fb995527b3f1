/*
 * Adapts a render-mode callback so that each chosen mode goes to state.updateRenderMode.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.RenderMode

private class RenderModeUpdater(private val state: AppState) : (RenderMode) -> Unit {
    override fun invoke(mode: RenderMode) = state.updateRenderMode(mode)
}
