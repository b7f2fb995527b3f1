/*
 * Keeps two shared composable lambdas: one that takes a string and a callback but draws nothing,
 * and one that adds a small vertical gap as a lazy list item.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.theme.C0reTheme

object `ComposableSingletons$VodScreenKt` {
    // Intentionally renders nothing.
    internal val `lambda$-1623948026`: @Composable ((String, () -> Unit) -> Unit) = composableLambdaInstance(
        -1623948026,
        false,
        @Composable { _: String, _: () -> Unit ->
            Unit
        },
    ) as @Composable ((String, () -> Unit) -> Unit)

    internal val `lambda$1780329943`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
        1780329943,
        false,
        @Composable { _: LazyItemScope ->
            Spacer(Modifier.height(C0reTheme.spacing.xs))
            Unit
        },
    ) as @Composable (LazyItemScope.() -> Unit)
}
