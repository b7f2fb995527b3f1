package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.LocalGlassEnabled

/**
 * A modal dialog: [title], optional [text], [content], and a button row with [trailingAction]
 * at the start and [dismissButton] / [confirmButton] at the end. Esc and a click outside call
 * [onDismiss].
 */
@Composable
fun GlassDialog(
    onDismiss: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    text: String? = null,
    confirmButton: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Dialog(onDismissRequest = onDismiss) {
        val colors = MaterialTheme.colorScheme
        Surface(
            modifier = modifier.widthIn(min = 280.dp, max = 560.dp),
            shape = MaterialTheme.shapes.large,
            // The dialog floats over the app, so even the glass fill stays nearly opaque to keep text readable.
            color = if (LocalGlassEnabled.current) colors.surface.copy(alpha = 0.92f) else colors.surfaceContainerHigh,
        ) {
            Column(Modifier.padding(C0reTheme.spacing.xl), verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                if (text != null) {
                    Text(text, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                }
                // A body taller than the window scrolls, so the button row stays on screen.
                if (content != null) {
                    Column(
                        Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
                    ) { content() }
                }
                if (confirmButton != null || dismissButton != null || trailingAction != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                        trailingAction?.invoke()
                        Spacer(Modifier.weight(1f))
                        dismissButton?.invoke()
                        confirmButton?.invoke()
                    }
                }
            }
        }
    }
}
