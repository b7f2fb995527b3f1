/*
 * Draws a compact label on the secondary-container fill, in the matching content colour, with the
 * theme's extra-small corner shape.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.theme.C0reTheme

/** A small tinted tag with [text], e.g. an episode number. */
@Composable
fun InfoBadge(text: String, modifier: Modifier = Modifier) {
    // The background is set before the padding, so the tint covers the padded area around the text
    // and not just the text box.
    Text(
        text,
        modifier
            .background(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.shapes.extraSmall)
            .padding(horizontal = C0reTheme.spacing.xs, vertical = C0reTheme.spacing.xxs),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
    )
}
