package com.elredex.desktop.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.elredex.core.datastore.ThemeMode
import com.elredex.core.datastore.UserPreferences
import com.elredex.core.designsystem.component.AmbientBackground
import com.elredex.core.designsystem.component.GlassNavBar
import com.elredex.core.designsystem.component.GlassNavItem
import com.elredex.core.designsystem.component.GlassNavRail
import com.elredex.core.designsystem.glass.glassSource
import com.elredex.core.designsystem.glass.rememberGlassState
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.SystemAccent

// Shared responsive shell. The ambient background runs under everything and is
// the glass source; the navigation is a rail on wide windows and a bottom bar
// on narrow ones.
private val RailMinWidth = 900.dp

/** Maps the app's [ThemeMode] pref onto [C0reThemeMode]. */
private fun ThemeMode.toC0reThemeMode(): C0reThemeMode = when (this) {
    ThemeMode.SYSTEM -> C0reThemeMode.SYSTEM
    ThemeMode.LIGHT -> C0reThemeMode.LIGHT
    ThemeMode.DARK -> C0reThemeMode.DARK
}

/**
 * The app's theme, driven by the user's [ThemeMode], OLED-black and glass
 * preferences. With dynamic color on, the OS accent (when available) re-tints
 * the primary, secondary and tertiary roles.
 */
@Composable
fun DesktopTheme(
    graph: AppGraph,
    content: @Composable () -> Unit,
) {
    // Until the first emission the theme renders with default UserPreferences().
    val prefs by graph.preferences.preferences.collectAsState(initial = UserPreferences())
    C0reTheme(
        mode = prefs.themeMode.toC0reThemeMode(),
        oledBlack = prefs.oledBlack,
        glassEnabled = prefs.glassEffects,
    ) {
        val accent = if (prefs.dynamicColor) SystemAccent.color else null
        if (accent == null) {
            content()
        } else {
            AccentOverride(accent, content)
        }
    }
}

/** Re-colors the current scheme's accent roles with [accent], picking readable on-colors by luminance. */
@Composable
private fun AccentOverride(
    accent: Color,
    content: @Composable () -> Unit,
) {
    val base = MaterialTheme.colorScheme
    // Keyed on both inputs, so the scheme is rebuilt only when the base scheme or the accent
    // changes.
    val scheme = remember(base, accent) {
        // A light accent gets black text and a dark one white, e.g. luminance 0.7 gives Black.
        val onAccent = if (accent.luminance() > 0.5f) Color.Black else Color.White
        // 30% of the way from surface to accent, so the container stays close to the surface tone.
        val container = lerp(base.surface, accent, 0.3f)
        base.copy(
            primary = accent,
            onPrimary = onAccent,
            primaryContainer = container,
            onPrimaryContainer = if (container.luminance() > 0.5f) Color.Black else Color.White,
            secondary = accent,
            onSecondary = onAccent,
            tertiary = accent,
            surfaceTint = accent,
        )
    }
    // Shapes and typography are passed through unchanged, so only colors are overridden.
    MaterialTheme(
        colorScheme = scheme,
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
        content = content,
    )
}

/**
 * The app's shell: ambient background with [banner] above [content], under a
 * [GlassNavRail] or [GlassNavBar] chosen by window width.
 *
 * The content column is padded at the start (rail) or bottom (bar) by the
 * measured size of the nav surface so it never sits behind it.
 */
@Composable
fun DesktopShell(
    items: List<GlassNavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    banner: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val glass = rememberGlassState()
    val density = LocalDensity.current
    // Starts at zero, so the first frame has no nav padding. Each onSizeChanged writes the new
    // size, which recomposes with the measured inset.
    var navSize by remember { mutableStateOf(IntSize.Zero) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // At exactly 900dp the rail is used; an 899dp window gets the bottom bar.
        val useRail = maxWidth >= RailMinWidth
        val contentPadding = if (useRail) {
            // The rail insets by its width and the bar by its height. After crossing the
            // threshold, the old surface's size is used until the new one reports its own.
            PaddingValues(start = with(density) { navSize.width.toDp() })
        } else {
            PaddingValues(bottom = with(density) { navSize.height.toDp() })
        }
        AmbientBackground(Modifier.fillMaxSize().glassSource(glass)) {
            Column(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
                banner()
                // weight(1f) gives content whatever height the banner leaves.
                Box(modifier = Modifier.weight(1f).fillMaxSize()) { content() }
            }
        }
        // Placed after the background in the Box so the nav draws on top of the glass source.
        if (useRail) {
            GlassNavRail(
                items,
                selected,
                onSelect,
                Modifier
                    .align(Alignment.CenterStart)
                    .onSizeChanged { navSize = it },
                glass,
            )
        } else {
            GlassNavBar(
                items,
                selected,
                onSelect,
                Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { navSize = it },
                glass,
            )
        }
    }
}
