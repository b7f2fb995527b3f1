package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Text colours: normal text and the dimmer placeholder/hint text. */
@Immutable
class C0reTypeColors(val onSurface: Color, val placeholder: Color)
