package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Category

// Category click: puts the category id into the selection.
private class EpgCategorySelect(
    private val c: Category,
    private val selectedCategory: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Clicking the already selected category keeps it selected; nothing toggles off.
        selectedCategory.value = c.id
    }
}
