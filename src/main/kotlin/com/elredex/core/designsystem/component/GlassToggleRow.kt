/*
 * Lays out a full-width settings row with the title filling the free space and a switch at the
 * trailing edge. The whole row is the single toggle target, and the switch only shows the state.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.elredex.core.designsystem.theme.C0reTheme

/** A row with [title] and a switch; the whole row toggles. */
@Composable
fun GlassToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // toggleable comes before padding, so the padded area responds to clicks as well.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With a null callback the switch only displays the state, so a tap reaches the row's
        // toggleable and onCheckedChange fires once.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
