package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.glass.glassBackground
import com.elredex.core.designsystem.theme.C0reTheme

/** An optional [title], a glass card holding [content], and an optional [footnote] below it. */
@Composable
fun GlassSection(
    title: String? = null,
    modifier: Modifier = Modifier,
    footnote: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        if (title != null) {
            Text(
                title,
                Modifier.padding(start = C0reTheme.spacing.l, bottom = C0reTheme.spacing.xs),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Column(Modifier.fillMaxWidth().glassBackground(MaterialTheme.shapes.medium), content = content)
        if (footnote != null) {
            Text(
                footnote,
                Modifier.padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.xs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
