/*
 * Draws one chip per category in a lazy list; every chip reads and writes one shared selected-id
 * state, so clicking a chip selects it and deselects the previous one.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.model.Category

/** Item content for each category chip. */
internal class CategoryChipItem(
  private val items: List<Category>,
  private val selectedCategory: MutableState<Long>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items, otherwise the lookup throws.
    val category = items[index]
    val selected = selectedCategory.value == category.id
    GlassChip(selected = selected, onClick = { selectedCategory.value = category.id }, label = category.displayName)
  }
}
