package com.elredex.core.designsystem.component

import androidx.compose.runtime.Immutable

/** The UI strings of [GlassMultiSelectPicker]; the functions take an entry's label. */
@Immutable
class MultiSelectTexts(
    val reset: String,
    val done: String,
    val ordersHint: String,
    val customLabel: String,
    val addCustom: String,
    val moveUp: (String) -> String,
    val moveDown: (String) -> String,
    val remove: (String) -> String,
)
