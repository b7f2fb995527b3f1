package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Stable

/**
 * Links a backdrop ([glassSource]) with the glass surfaces drawn over it. The surfaces are
 * translucent and sit above the backdrop in the layout, so it shows through them without any
 * capture; the state carries no data.
 */
@Stable
class GlassState
