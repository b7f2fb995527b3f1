package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** A [GlassState] kept across recompositions. */
@Composable
fun rememberGlassState(): GlassState = remember { GlassState() }
