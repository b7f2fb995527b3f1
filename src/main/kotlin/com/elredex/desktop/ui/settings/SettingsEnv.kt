/*
 * Bundles the app graph, texts, a preferences value, a coroutine scope and a message callback for
 * the settings section composables. Reads come from prefs, while updates are launched on scope
 * through graph.preferences.
 */
package com.elredex.desktop.ui.settings

import com.elredex.core.datastore.UserPreferences
import com.elredex.core.model.PlayerSettings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handles passed into the per-section composables. */
class SettingsEnv(
    val graph: AppGraph,
    val texts: Texts,
    val prefs: UserPreferences,
    val scope: CoroutineScope,
    val message: (String) -> Unit,
) {
    val player: PlayerSettings get() = prefs.player
    /**
     * Returns at once; because the write runs later, player may still show the old value.
     */
    fun updatePlayer(transform: (PlayerSettings) -> PlayerSettings) {
        scope.launch { graph.preferences.updatePlayer(transform) }
    }
    fun updatePrefs(transform: (UserPreferences) -> UserPreferences) {
        scope.launch { graph.preferences.update(transform) }
    }
}
