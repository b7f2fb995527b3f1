package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Shape

/** Small shapes for chips, list cells and menu entries. */
@Immutable
class C0reShapes(val s: Shape)
