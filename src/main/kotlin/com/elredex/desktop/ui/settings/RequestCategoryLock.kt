package com.elredex.desktop.ui.settings

import com.elredex.core.model.Category

/** Applies a requested lock change to a category. */
suspend fun requestCategoryLock(e: SettingsEnv, category: Category, locked: Boolean) {
    // Same call as lockCategory; nothing is checked before the change applies.
    e.graph.live.setCategoryLocked(category.id, locked)
}
