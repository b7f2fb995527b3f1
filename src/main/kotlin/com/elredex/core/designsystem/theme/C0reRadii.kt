package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/** Corner radii, for shapes built at the call site. */
@Immutable
class C0reRadii(val s: Dp)
