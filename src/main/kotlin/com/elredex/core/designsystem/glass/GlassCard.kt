/*
 * Builds a card as a Column whose fill comes from glassBackground, so it follows the glass-enabled
 * setting of the theme. The click handler is optional.
 */
package com.elredex.core.designsystem.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.elredex.core.designsystem.theme.C0reTheme

/** A glass card stacking [content] vertically; clickable when [onClick] is given. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    shape: Shape = MaterialTheme.shapes.medium,
    contentPadding: PaddingValues = PaddingValues(C0reTheme.spacing.m),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here. The background and its clip come before clickable, so the ripple stays
    // inside the shape. Padding comes after both, so the fill reaches the card edges and the whole
    // padded area responds to clicks.
    Column(
        modifier = modifier
            .glassBackground(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}
