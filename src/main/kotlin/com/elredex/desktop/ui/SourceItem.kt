/*
 * Renders one entry of a lazy list of sources. The index selects a SourceConfig from items, and
 * that entry is drawn inside a full-width glass card with the medium theme shape and large theme
 * padding. All dependencies go unchanged to SourceCardContent, including the shared editing,
 * sharing and deleting states held by the caller.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync
import kotlinx.coroutines.CoroutineScope

class SourceItem(
    private val items: List<SourceConfig>,
    private val sync: DesktopSync,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val texts: Texts,
    private val status: SyncStatus,
    private val editing: MutableState<SourceDraft?>,
    private val sharing: MutableState<SourceConfig?>,
    private val deleting: MutableState<SourceConfig?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An out-of-range index throws IndexOutOfBoundsException.
        val source = items[index]
        GlassCard(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, contentPadding = PaddingValues(C0reTheme.spacing.l)) {
            // SourceCardContent returns a function, which is called at once with the card's
            // receiver scope so its content is laid out inside the card.
            SourceCardContent(sync, source, scope, graph, texts, status, editing, sharing, deleting)(this)
        }
    }
}
