package com.elredex.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.elredex.core.designsystem.theme.LocalGlassEnabled

/**
 * The app background under all content. With glass on, two soft primary/secondary glows on the
 * background colour give the glass surfaces something to show through; with glass off it is flat.
 */
@Composable
fun AmbientBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    val glow = if (LocalGlassEnabled.current) {
        Modifier.drawBehind {
            val r = size.maxDimension * 0.6f
            drawRect(Brush.radialGradient(listOf(colors.primary.copy(alpha = 0.18f), Color.Transparent), Offset(0f, 0f), r))
            drawRect(Brush.radialGradient(listOf(colors.secondary.copy(alpha = 0.12f), Color.Transparent), Offset(size.width, size.height), r))
        }
    } else {
        Modifier
    }
    Box(modifier.background(colors.background).then(glow), content = content)
}
