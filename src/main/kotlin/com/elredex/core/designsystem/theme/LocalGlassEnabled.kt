package com.elredex.core.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether glass components draw translucent with a border (true) or as flat opaque fills. */
val LocalGlassEnabled = staticCompositionLocalOf { true }
