package com.elredex.core.designsystem.component

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/** One destination of [GlassNavRail] / [GlassNavBar]. */
@Immutable
data class GlassNavItem(val label: String, val icon: ImageVector)
