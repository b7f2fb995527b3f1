/*
 * Renders one navigation destination as an icon over a label and exposes it as a selectable tab.
 * The selected entry gets a tinted pill behind it and primary-coloured content.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import com.elredex.core.designsystem.theme.C0reTheme

/** One selectable icon-over-label entry, shared by the rail and the bar. */
@Composable
internal fun NavEntry(item: GlassNavItem, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // selectable comes before the background and padding, so the click area covers the whole pill.
    Column(
        Modifier
            .selectable(selected, role = Role.Tab, onClick = onClick)
            .background(if (selected) colors.secondaryContainer else Color.Transparent, MaterialTheme.shapes.small)
            .padding(horizontal = C0reTheme.spacing.s, vertical = C0reTheme.spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and the label share one tint, so they always switch colour together.
        val tint = if (selected) colors.primary else colors.onSurfaceVariant
        // contentDescription is null because the label below already names the entry.
        Icon(item.icon, contentDescription = null, tint = tint)
        Text(item.label, style = MaterialTheme.typography.labelSmall, color = tint)
    }
}
