package com.elredex.core.designsystem.component

import androidx.compose.runtime.Immutable

/** A preset of [GlassMultiSelectPicker]: the stored [value] and its shown [label]. */
@Immutable
data class MultiSelectOption(val value: String, val label: String)
