/*
 * Click handler that writes this category's id into shared Compose state, replacing any earlier
 * selection.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Category

internal class SelectCategoryAction(
    private val category: Category,
    private val selectedCategory: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category.id
    }
}
