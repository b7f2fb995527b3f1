package com.elredex.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.unit.dp

/** Design tokens that MaterialTheme does not carry: spacing, text colours, small shapes, radii. */
object C0reTheme {
    val spacing = C0reSpacing(xxs = 2.dp, xs = 4.dp, s = 8.dp, m = 12.dp, l = 16.dp, xl = 24.dp)

    val type: C0reTypeColors
        @Composable @ReadOnlyComposable
        get() = C0reTypeColors(
            onSurface = MaterialTheme.colorScheme.onSurface,
            placeholder = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        )

    val radii = C0reRadii(s = 8.dp)

    val shapes = C0reShapes(s = RoundedCornerShape(radii.s))
}

/**
 * Installs the app's MaterialTheme for [mode] (SYSTEM follows the OS). [oledBlack] turns the
 * dark scheme's background and surfaces pure black; [glassEnabled] off makes glass components
 * flat and opaque.
 */
@Composable
fun C0reTheme(
    mode: C0reThemeMode = C0reThemeMode.SYSTEM,
    oledBlack: Boolean = false,
    glassEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val dark = when (mode) {
        C0reThemeMode.SYSTEM -> isSystemInDarkTheme()
        C0reThemeMode.LIGHT -> false
        C0reThemeMode.DARK -> true
    }
    CompositionLocalProvider(LocalGlassEnabled provides glassEnabled) {
        MaterialTheme(colorScheme = c0reColorScheme(dark, oledBlack), content = content)
    }
}
