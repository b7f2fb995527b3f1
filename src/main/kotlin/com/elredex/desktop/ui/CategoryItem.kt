package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elredex.core.model.Category

class CategoryItem(
    private val items: List<Category>,
    private val selectedCategory: MutableState<Long>,
) {
    // One row of the category list; clicking it makes the category the selected one.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val c: Category = items.get(index)
        // A row shows as selected when its id equals the stored id. The click handler is
        // remembered per state and category, so it survives recomposition.
        CategoryRow(c.displayName, selectedCategory.value == c.id, remember(selectedCategory, c) { { selectedCategory.value = c.id } })
    }
}
