/*
 * Shows a section title as a single Text in the theme's titleMedium style and passes the caller's
 * modifier straight through.
 */
package com.elredex.core.designsystem.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A heading above a group of items. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier, style = MaterialTheme.typography.titleMedium)
}
