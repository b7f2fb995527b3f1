package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The 50 is written out, not read from AudioDelayLogic.STEP_MS.
 */
internal val lambdaMinus50Ms: @Composable (RowScope.() -> Unit) = { Text("−50 ms") }

internal val lambdaPlus50Ms: @Composable (RowScope.() -> Unit) = { Text("+50 ms") }
