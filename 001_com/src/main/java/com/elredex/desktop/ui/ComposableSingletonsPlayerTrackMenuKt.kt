/*
 * Keeps one shared composable lambda that shows the text "0" within a row scope.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$PlayerTrackMenuKt` {
    /**
     * Built once with a fixed integer key and tracking turned off.
     */
    internal val `lambda$1923725446`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        1923725446,
        false,
        @Composable { _: RowScope ->
            Text("0")
            Unit
        },
    ) as @Composable (RowScope.() -> Unit)
}
