package com.elredex.core.designsystem.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.theme.LocalGlassEnabled

/**
 * The glass look: a translucent surface fill with a thin light border, clipped to [shape].
 * With glass off it is the opaque low surface container without a border.
 */
@Composable
internal fun Modifier.glassBackground(shape: Shape): Modifier {
    val colors = MaterialTheme.colorScheme
    return if (LocalGlassEnabled.current) {
        clip(shape)
            .background(colors.surface.copy(alpha = 0.6f), shape)
            .border(1.dp, colors.onSurface.copy(alpha = 0.14f), shape)
    } else {
        clip(shape).background(colors.surfaceContainerLow, shape)
    }
}
