/*
 * Draws a full-width 3 dp progress bar over a faint onSurface track. The value is clamped first,
 * so 1.4 shows as full and -0.2 as empty.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A thin bar filled to [progress] (0..1, clamped). */
@Composable
fun ProgressStrip(progress: Float, modifier: Modifier = Modifier) {
    // The empty drawStopIndicator lambda removes Material 3's end dot and leaves a plain strip.
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = modifier.fillMaxWidth().height(3.dp),
        trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
        drawStopIndicator = {},
    )
}
