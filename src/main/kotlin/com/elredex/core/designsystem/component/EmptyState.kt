/*
 * Stacks the optional icon, the title and the optional body in a full-width column centred
 * horizontally. The column is padded by the theme's xl spacing, with s spacing between items. The
 * title is always shown. The icon and body appear only when given, and the body also only when it
 * is not blank.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.theme.C0reTheme

/** A centred placeholder for an empty list: optional [icon], [title], and a [body] unless blank. */
@Composable
fun EmptyState(
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    // fillMaxWidth gives the centring the full width even inside a wrap-content parent.
    Column(
        modifier.fillMaxWidth().padding(C0reTheme.spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        if (icon != null) {
            // A null contentDescription makes the icon decorative for accessibility, so the title
            // carries the meaning.
            Icon(icon, contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Centred text keeps wrapped lines of a long title in the middle.
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // An empty or whitespace-only body is skipped, and so is null.
        if (!body.isNullOrBlank()) {
            // Uses the same muted colour as the icon to set it below the title.
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
