/*
 * Defines a dark and a light Material colour scheme and picks one from the dark and OLED flags.
 * The OLED variant is not a third constant. It is derived by copying the dark scheme and
 * overriding only its background and surface roles, so its primary and accent colours always match
 * the dark scheme.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * In the dark scheme, surfaceVariant and surfaceContainerHigh share one value, as do surface and
 * surfaceContainerLow. Roles that are not listed take darkColorScheme's defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF3D8BFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0B3D91),
    onPrimaryContainer = Color(0xFFE8F2FF),
    secondary = Color(0xFF7DB8FF),
    secondaryContainer = Color(0xFF16233F),
    onSecondaryContainer = Color(0xFFE8F2FF),
    background = Color(0xFF05070D),
    onBackground = Color(0xFFE8F2FF),
    surface = Color(0xFF0A1224),
    onSurface = Color(0xFFE8F2FF),
    surfaceVariant = Color(0xFF111B33),
    onSurfaceVariant = Color(0xFFC5CAD3),
    outline = Color(0xFF34405A),
    surfaceContainer = Color(0xFF0D1629),
    surfaceContainerHigh = Color(0xFF111B33),
    surfaceContainerHighest = Color(0xFF16233F),
    surfaceContainerLow = Color(0xFF0A1224),
    surfaceContainerLowest = Color(0xFF05070D),
)

/**
 * The light scheme sets fewer roles. The rest, including onSurface and outline, fall back to
 * lightColorScheme's defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF1F6FE5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E6FF),
    onPrimaryContainer = Color(0xFF0B2A5C),
    secondary = Color(0xFF3F6FB0),
    secondaryContainer = Color(0xFFDCE6F5),
    background = Color(0xFFF3F6FB),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFE3E8F0),
    onSurfaceVariant = Color(0xFF4A5466),
    surfaceContainerLow = Color(0xFFF7F9FC),
)

/**
 * The scheme for [dark] or light. OLED black applies to the dark scheme only: background and
 * surfaces become pure black so the panel's pixels switch off.
 */
internal fun c0reColorScheme(dark: Boolean, oledBlack: Boolean): ColorScheme = when {
    // Light wins regardless of oledBlack, so dark=false with oledBlack=true still yields
    // LightScheme.
    !dark -> LightScheme
    // The non-OLED dark case returns the shared DarkScheme instance; only the OLED case builds a
    // new copy on each call.
    !oledBlack -> DarkScheme
    else -> DarkScheme.copy(
        background = Color.Black,
        surface = Color.Black,
        surfaceContainerLowest = Color.Black,
        surfaceContainerLow = Color.Black,
        surfaceContainer = Color(0xFF0A0A0A),
        surfaceContainerHigh = Color(0xFF121212),
        surfaceContainerHighest = Color(0xFF1A1A1A),
        surfaceVariant = Color(0xFF121212),
    )
}
