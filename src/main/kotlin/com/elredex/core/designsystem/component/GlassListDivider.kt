package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.theme.C0reTheme

/** A hairline between list items; the default inset can be replaced through [modifier]. */
@Composable
fun GlassListDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier.padding(vertical = C0reTheme.spacing.xxs),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    )
}
