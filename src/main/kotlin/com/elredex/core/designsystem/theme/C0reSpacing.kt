package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/** The spacing steps of the design system, smallest to largest. */
@Immutable
class C0reSpacing(val xxs: Dp, val xs: Dp, val s: Dp, val m: Dp, val l: Dp, val xl: Dp)
