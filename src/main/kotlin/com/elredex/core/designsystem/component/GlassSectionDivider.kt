package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.theme.C0reTheme

/** A hairline between rows inside a [GlassSection], inset from the edges. */
@Composable
fun GlassSectionDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier.padding(horizontal = C0reTheme.spacing.l),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
    )
}
