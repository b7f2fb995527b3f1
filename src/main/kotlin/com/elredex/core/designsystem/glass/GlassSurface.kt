package com.elredex.core.designsystem.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** A glass panel around [content], drawn over the backdrop of [state] (or whatever lies below). */
@Composable
fun GlassSurface(
    state: GlassState?,
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.medium,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.glassBackground(shape)) { content() }
}
