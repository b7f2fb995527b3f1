/*
 * Composable row content for one category in a lazy list. It looks up the category by index and
 * marks it selected when its id equals the shared selection state. It then draws the row through
 * NavRowText with a remembered click action that writes that id.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elredex.core.model.Category

internal class CategoryRowItem(
    private val items: List<Category>,
    private val selectedCategory: MutableState<Long?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val label = category.displayName
        val selected = selectedCategory.value == category.id
        // Keyed on the state and the category, so recompositions reuse one action instance until
        // either changes.
        val onClick = remember(selectedCategory, category) { SelectCategoryAction(category, selectedCategory) }
        NavRowText(label, selected, onClick)
    }
}
