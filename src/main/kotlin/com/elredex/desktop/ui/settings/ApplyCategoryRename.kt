/*
 * Passes a rename to the graph's live store, keyed by category id.
 */
package com.elredex.desktop.ui.settings

import com.elredex.core.model.Category

/** Renames a category. */
suspend fun applyCategoryRename(e: SettingsEnv, category: Category, newName: String) {
    // Only the category's id is used; its other fields are ignored.
    e.graph.live.renameCategory(category.id, newName)
}
