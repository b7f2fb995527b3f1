package com.elredex.core.designsystem.focus

import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * Draws a [width] ring in the primary colour (at [alpha]) around [shape] while the focusable
 * that follows in the chain (e.g. a clickable) has keyboard focus.
 */
fun Modifier.c0reFocusIndication(shape: Shape, width: Dp, alpha: Float): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val ring = if (focused) MaterialTheme.colorScheme.primary.copy(alpha = alpha) else Color.Transparent
    onFocusChanged { focused = it.hasFocus }.border(width, ring, shape)
}
