package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassDialog
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync

// Lists the configured sources and hosts the dialogs for editing, sharing and deleting them.
@Composable
fun SourcesScreen(
    graph: AppGraph,
    sync: DesktopSync,
    texts: Texts,
    dataStrings: AndroidStrings,
) {
    // The flow is created once inside remember so recomposition does not build a new one. Until
    // its first emission the list is empty, so the empty state can flash briefly.
    val sources by remember { graph.sources.sources() }.collectAsState(emptyList())
    val status by graph.sync.status.collectAsState()
    // Each of these three states drives one dialog. A non-null value shows it, and null hides it.
    // They are independent, so nothing stops two dialogs from being open together.
    val editing = remember { mutableStateOf<SourceDraft?>(null) }
    val deleting = remember { mutableStateOf<SourceConfig?>(null) }
    val sharing = remember { mutableStateOf<SourceConfig?>(null) }
    // Coroutines started by saving or deleting run in this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(C0reTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                texts.navSources,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // A blank draft opens the dialog in add mode.
            GlassButton(onClick = { editing.value = SourceDraft() }, icon = C0reIcons.Add) {
                Text(texts.addButtonLabel())
            }
        }
        SyncStatusBanner(status = status, sources = sources, texts = texts, dataStrings = dataStrings)
        // The list below is still composed when empty. It just renders nothing under the empty
        // state.
        if (sources.isEmpty()) {
            EmptyState(texts.emptyNoSources, "", Modifier.fillMaxWidth(), C0reIcons.Add)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
            sourcesList(
                sources = sources,
                sync = sync,
                scope = scope,
                graph = graph,
                texts = texts,
                status = status,
                editing = editing,
                sharing = sharing,
                deleting = deleting,
            )
        }
    }

    // Save receives the source list as of this composition, not a fresh read.
    editing.value?.let { draft ->
        SourceDialog(
            initial = draft,
            graph = graph,
            texts = texts,
            onDismiss = { editing.value = null },
            onSave = { saved -> saveDraft(scope, editing, graph, sync, sources, saved) },
        )
    }
    sharing.value?.let { source ->
        SourceQrDialog(
            graph = graph,
            source = source,
            texts = texts,
            onDismiss = { sharing.value = null },
        )
    }
    deleting.value?.let { source ->
        GlassDialog(
            onDismiss = { deleting.value = null },
            title = source.name,
            confirmButton = {
                confirmDelete(scope, graph, source, deleting, texts)
            },
            message = texts.deleteConfirm,
            dismissButton = {
                deleteConfirmButton(deleting, texts)
            },
        )
    }
}
