/*
 * Renders one source entry of a lazy list. The entry at the given index is cast to SourceConfig
 * and shown inside a full-width card. All other parameters pass unchanged to SourceCardBody.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.SourceItem(
    index: Int,
    items: List<Any?>,
    sync: DesktopSync,
    sourcesScope: CoroutineScope,
    graph: AppGraph,
    texts: Texts,
    status: State<String?>,
    editing: MutableState<SourceConfig?>,
    deleting: MutableState<SourceConfig?>
) {
    // The cast throws ClassCastException when the entry is not a SourceConfig, so items must hold
    // only sources.
    val source = items[index] as SourceConfig
    // The card takes the medium theme shape and the same C0reTheme spacing as padding on every
    // side.
    GlassCard(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        contentPadding = PaddingValues(C0reTheme.spacing.l)
    ) {
        SourceCardBody(sync, source, sourcesScope, graph, texts, status, editing, deleting)
    }
}
