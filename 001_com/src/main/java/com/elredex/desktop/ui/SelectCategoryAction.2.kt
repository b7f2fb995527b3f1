/*
 * Click callback that stores one category's id as the current selection.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState

import com.elredex.core.model.Category

internal class SelectCategoryAction(
    private val category: Category,
    private val selectedCategory: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Anything reading this state recomposes after the write.
        selectedCategory.value = category.id
    }
}
