/*
 * Draws one EPG category chip per lazy-list index; chips share one MutableState, so a click stores
 * the chip's id and all chips recompose against it.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.model.Category

/** LazyListScope.items content lambda for the EPG category list: a GlassChip
 *  that selects that category. */
internal class EpgCategoryItemContent(
    private val items: List<Any?>,
    private val selectedCategoryState: MutableState<Long?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A non-Category item throws ClassCastException.
        val category = items[index] as Category
        val selected = selectedCategoryState.value == category.id
        // Keyed on the state and category, so the click lambda is reused across recompositions
        // until either changes.
        val onClick = remember(selectedCategoryState, category) {
            { selectedCategoryState.value = category.id }
        }
        GlassChip(
            selected = selected,
            onClick = onClick,
            label = category.displayName,
        )
    }
}
