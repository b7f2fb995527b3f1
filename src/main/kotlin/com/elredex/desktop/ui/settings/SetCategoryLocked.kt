/*
 * Forwards a category lock change from settings to the live graph.
 */
package com.elredex.desktop.ui.settings

import com.elredex.core.model.Category

// ---------------- Category actions ----------------

internal suspend fun setCategoryLocked(
    e: SettingsEnv,
    category: Category,
    locked: Boolean,
) {
    // Only the category's id is passed along.
    e.graph.live.setCategoryLocked(category.id, locked)
}
