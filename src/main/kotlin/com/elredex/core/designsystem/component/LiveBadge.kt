/*
 * Draws a compact error-coloured tag holding the text, optionally led by a small white dot, all
 * centred vertically in one row.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.theme.C0reTheme

/** A small red badge with [text]; [showDot] adds a white dot before the text. */
@Composable
fun LiveBadge(modifier: Modifier = Modifier, text: String = "LIVE", showDot: Boolean = true) {
    // The background comes before the padding, so the red fill spans the whole padded badge.
    Row(
        modifier
            .background(MaterialTheme.colorScheme.error, MaterialTheme.shapes.extraSmall)
            .padding(horizontal = C0reTheme.spacing.xs, vertical = C0reTheme.spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When showDot is false only the text remains, with no leading gap.
        if (showDot) {
            Box(Modifier.size(6.dp).background(Color.White, CircleShape))
            // An empty box of spacing.xs (4 dp) makes the gap between the dot and the text.
            Box(Modifier.size(C0reTheme.spacing.xs))
        }
        Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onError)
    }
}
