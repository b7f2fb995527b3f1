/*
 * Maps each GlassButtonStyle onto a Material 3 button, with all four sharing one body lambda that
 * puts the optional icon before the caller's content. Only Secondary reads LocalGlassEnabled, to
 * pick a translucent or an opaque container. Primary and Ghost keep Material's default colours
 * from the theme.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.LocalGlassEnabled

/** A button in [style], with an optional leading [icon] before [content]. */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: GlassButtonStyle = GlassButtonStyle.Primary,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // One body serves every style, so icon size and gap look the same on all of them.
    val body: @Composable RowScope.() -> Unit = {
        if (icon != null) {
            // Decorative icon, so its meaning has to come from the content.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            // Small spacing separates the icon from the label.
            Spacer(Modifier.width(C0reTheme.spacing.s))
        }
        content()
    }
    val colors = MaterialTheme.colorScheme
    when (style) {
        // Default Button colours come from the theme's primary.
        GlassButtonStyle.Primary -> Button(onClick, modifier, enabled, content = body)
        // Swaps the filled container to secondary, with onSecondary for readable content.
        GlassButtonStyle.Accent -> Button(
            onClick, modifier, enabled,
            colors = ButtonDefaults.buttonColors(containerColor = colors.secondary, contentColor = colors.onSecondary),
            content = body,
        )
        // With glass on, the surface at 60% alpha lets the AmbientBackground glow show through;
        // with it off, an opaque surfaceContainerLow is used. The faint 14% onSurface border keeps
        // the edge visible in both cases.
        GlassButtonStyle.Secondary -> OutlinedButton(
            onClick, modifier, enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (LocalGlassEnabled.current) colors.surface.copy(alpha = 0.6f) else colors.surfaceContainerLow,
            ),
            border = BorderStroke(1.dp, colors.onSurface.copy(alpha = 0.14f)),
            content = body,
        )
        // No container or border; only the text colour marks it.
        GlassButtonStyle.Ghost -> TextButton(onClick, modifier, enabled, content = body)
    }
}
