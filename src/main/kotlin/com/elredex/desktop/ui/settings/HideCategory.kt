package com.elredex.desktop.ui.settings

import com.elredex.core.model.Category

/** Hides or shows a category. */
suspend fun hideCategory(e: SettingsEnv, category: Category, hidden: Boolean) {
    // Only category.id is used; hidden is passed through unchanged.
    e.graph.live.setCategoryHidden(category.id, hidden)
}
