package com.elredex.desktop.ui.settings

import com.elredex.core.model.Category

/** Locks or unlocks a category. */
suspend fun lockCategory(e: SettingsEnv, category: Category, locked: Boolean) {
    // Only category.id is passed on; other fields of category are unused.
    e.graph.live.setCategoryLocked(category.id, locked)
}
