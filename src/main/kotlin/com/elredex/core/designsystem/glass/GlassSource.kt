package com.elredex.core.designsystem.glass

import androidx.compose.ui.Modifier

/**
 * Marks this layout as the backdrop for the glass surfaces of [state]. The surfaces show the
 * backdrop through their translucent fill, so nothing has to be captured here.
 */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
fun Modifier.glassSource(state: GlassState): Modifier = this
