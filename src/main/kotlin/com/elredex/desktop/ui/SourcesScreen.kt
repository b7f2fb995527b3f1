/*
 * Shows every configured source with the live sync status and per-source content counts, and hosts
 * the add/edit, QR-share and delete dialogs. SourcesScreen keeps three nullable state holders
 * (editing, sharing, deleting). A non-null value opens the matching dialog, and clearing it closes
 * the dialog. Saving closes the editor first, then launches saveAndSyncSource in the screen's
 * scope. Confirming a delete clears the holder and launches deleteSourceData. Inside the editor, a
 * connection test raises a testing flag and clears the old result before its coroutine starts;
 * runConnectionTest always lowers the flag again.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.common.AppResult
import com.elredex.core.data.sync.SyncPhase
import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.component.GlassDialog
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


// Lists the configured sources and hosts the dialogs for editing, sharing and deleting them.
@Composable
fun SourcesScreen(
    graph: AppGraph,
    sync: DesktopSync,
    texts: Texts,
    dataStrings: AndroidStrings,
) {
    // The flow is remembered once, so recomposition does not resubscribe; the list is empty until
    // the first emission arrives.
    val sources by remember { graph.sources.sources() }.collectAsState(emptyList())
    // collectAsState without an initial value takes the flow's current value, so the banner shows
    // the present sync state immediately.
    val status by graph.sync.status.collectAsState()
    // A non-null draft opens SourceDialog; the dialog treats a draft whose id is 0 as a new
    // source.
    val editing = remember { mutableStateOf<SourceDraft?>(null) }
    val deleting = remember { mutableStateOf<SourceConfig?>(null) }
    val sharing = remember { mutableStateOf<SourceConfig?>(null) }
    // Coroutines launched here for saving and deleting are cancelled if this screen leaves
    // composition.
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
            // Opens the editor with a default SourceDraft, which the dialog titles as an add.
            GlassButton(onClick = { editing.value = SourceDraft() }, icon = C0reIcons.add) {
                addSourceLabel(texts)
            }
        }
        // The banner sits above the list and is refreshed by every status emission.
        SyncStatusBanner(status = status, sources = sources, texts = texts, dataStrings = dataStrings)
        if (sources.isEmpty()) {
            // The empty state is drawn above the LazyColumn, which then has no items.
            EmptyState(texts.emptyNoSources, "", Modifier.fillMaxWidth(), C0reIcons.add)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
            // The state holders are passed down so each row's actions can open the edit, share or
            // delete dialogs.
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

    // The dialogs are drawn after the Column, so they appear over the list; each one exists only
    // while its holder is non-null.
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
    // The confirm button clears the holder and launches the deletion; the dismissButton slot holds
    // a Ghost-style cancel that only clears the holder.
    deleting.value?.let { source ->
        GlassDialog(
            onDismiss = { deleting.value = null },
            title = source.name,
            confirmButton = {
                confirmDelete(scope, graph, source, deleting, texts)
            },
            text = texts.deleteConfirm,
            dismissButton = {
                deleteConfirmButton(deleting, texts)
            },
        )
    }
}

@Composable
private fun Field(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    secret: Boolean = false,
    supporting: String? = null,
    onChange: (String) -> Unit,
) {
    // A thin wrapper around GlassTextField; secret maps to password masking, and supporting
    // becomes the hint line below the field.
    GlassTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = label,
        isPassword = secret,
        supportingText = supporting,
    )
}

/**
 * nameOf falls back to "#" plus the id when the source is no longer in the list, so an id of 7
 * prints "#7".
 */
@Composable
private fun SyncStatusBanner(status: SyncStatus, sources: List<SourceConfig>, texts: Texts, dataStrings: AndroidStrings) {
    // Resolves a source id to its display name; rebuilt only when the source list changes.
    val nameOf: (Long) -> String = remember(sources) {
        { id: Long -> sources.firstOrNull { s -> s.id == id }?.name ?: "#$id" }
    }
    when (status) {
        // Idle draws nothing, so the list moves up.
        SyncStatus.Idle -> Unit
        is SyncStatus.Running -> {
            Column {
                // The processed count is appended only when it is positive: 42 gives " (42)", and
                // 0 adds nothing.
                val n = status.processed
                Text(
                    texts.syncRunning(status.sourceName, status.phase.label(texts)) + if (n > 0) " ($n)" else "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // No progress value is passed, so the bar is indeterminate; the status carries no
                // total to measure against.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = C0reTheme.spacing.xs))
            }
        }
        is SyncStatus.Finished -> Text(
            nameOf(status.sourceId) + ": " +
                texts.syncDone(status.report.channels, status.report.movies, status.report.series, status.report.programs),
            color = MaterialTheme.colorScheme.primary,
        )
        is SyncStatus.Failed -> Text(
            nameOf(status.sourceId) + ": " + with(status.kind) {
                // Error kinds with usesDetail format their message with the detail; a null detail
                // becomes an empty string rather than failing.
                if (usesDetail) {
                    dataStrings.get(messageRes(), status.detail.orEmpty())
                } else {
                    dataStrings.get(messageRes())
                }
            },
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * An exhaustive when over the enum, so adding a SyncPhase entry stops compilation until a label is
 * added here.
 */
private fun SyncPhase.label(t: Texts): String = when (this) {
    SyncPhase.CONNECTING -> t.phaseConnecting
    SyncPhase.CHANNELS -> t.phaseChannels
    SyncPhase.MOVIES -> t.phaseMovies
    SyncPhase.SERIES -> t.phaseSeries
    SyncPhase.EPG -> t.phaseEpg
    SyncPhase.CLEANUP -> t.phaseCleanup
}

/**
 * The names are fixed and not run through Texts, so they read the same in every language.
 */
fun SourceType.label(): String = when (this) {
    SourceType.PLEX -> "Plex"
    SourceType.M3U -> "M3U"
    SourceType.XTREAM -> "Xtream"
    SourceType.JELLYFIN -> "Jellyfin"
    SourceType.EMBY -> "Emby"
    SourceType.STREMIO -> "Stremio"
}

/**
 * Opens a modal AWT file dialog with no owner frame; the call blocks until the user picks a file
 * or cancels.
 */
private fun chooseFile(): File? {
    val dlg = FileDialog(null as Frame?, "M3U", FileDialog.LOAD)
    // The extension check lowercases the name first, so "LIST.M3U8" matches as well.
    dlg.filenameFilter = FilenameFilter { _, name ->
        val n = name.lowercase()
        n.endsWith(".m3u") || n.endsWith(".m3u8") || n.endsWith(".txt") || n.endsWith(".gz")
    }
    dlg.isVisible = true
    // files is empty when the user cancels, giving null. The dialog is disposed in finally, even
    // if reading the selection throws.
    return try { dlg.files.firstOrNull() } finally { dlg.dispose() }
}

// ---- Date/time -----------------------------------------------------
internal fun dateTime(ms: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/**
 * Nothing is drawn until the first load finishes, because the state starts at null.
 */
@Composable
internal fun SourceStatsLine(graph: AppGraph, source: SourceConfig, status: SyncStatus, texts: Texts) {
    // Reloads the counts when the source changes or a sync has finished.
    val stats by produceState<SourceStats?>(null, source.id, source.lastSyncedAt, status is SyncStatus.Finished) {
        // loadSourceStats is a blocking database read, so it runs on the IO dispatcher. The keys
        // restart the load when the source or its last sync time changes, and each time the status
        // enters or leaves Finished.
        value = withContext(Dispatchers.IO) { loadSourceStats(graph, source) }
    }
    stats?.let {
        Text(
            text = texts.sourceStats(it.channels, it.movies, it.series, it.programs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Items are keyed by source id, so rows keep their state when sources are added, removed or
 * reordered. SourceItem returns a function that is invoked with the item scope and index.
 */
private fun LazyListScope.sourcesList(
    sources: List<SourceConfig>,
    sync: DesktopSync,
    scope: CoroutineScope,
    graph: AppGraph,
    texts: Texts,
    status: SyncStatus,
    editing: MutableState<SourceDraft?>,
    sharing: MutableState<SourceConfig?>,
    deleting: MutableState<SourceConfig?>,
) = items(
    count = sources.size,
    key = { sources[it].id },
) { index ->
    SourceItem(sources, sync, scope, graph, texts, status, editing, sharing, deleting)(this, index)
}

@Composable
private fun RowScope.addSourceLabel(texts: Texts) {
    Text(texts.addSource)
}

/**
 * The dialog closes before the save starts, so a slow save or sync never keeps it open.
 */
private fun saveDraft(
    scope: CoroutineScope,
    editing: MutableState<SourceDraft?>,
    graph: AppGraph,
    sync: DesktopSync,
    sources: List<SourceConfig>,
    result: SourceDraft,
) {
    editing.value = null
    // The current list is wrapped in a fresh state holder for this single call; later list changes
    // do not reach it.
    scope.launch { saveAndSyncSource(graph, result, sync, mutableStateOf(sources)) }
}

private fun confirmDeleteSource(
    scope: CoroutineScope,
    deleting: MutableState<SourceConfig?>,
    graph: AppGraph,
    source: SourceConfig,
) {
    // The dialog is cleared before the deletion runs, so a second confirm cannot start a second
    // delete.
    deleting.value = null
    scope.launch { deleteSourceData(graph, source) }
}

@Composable
private fun RowScope.deleteLabel(texts: Texts) {
    Text(texts.delete)
}

@Composable
private fun confirmDelete(
    scope: CoroutineScope,
    graph: AppGraph,
    source: SourceConfig,
    deleting: MutableState<SourceConfig?>,
    texts: Texts,
) {
    // The click lambda is remembered per scope, graph and source, so recomposition does not build
    // a new one.
    val onClick = remember(scope, graph, source) {
        {
            confirmDeleteSource(scope, deleting, graph, source)
        }
    }
    GlassButton(onClick = onClick) { deleteLabel(texts) }
}

@Composable
private fun cancelButtonContent(texts: Texts) {
    Text(texts.cancel)
}

@Composable
private fun deleteConfirmButton(deleting: MutableState<SourceConfig?>, texts: Texts) {
    // Only clears the holder, which closes the dialog without deleting anything.
    val onClick = remember { { deleting.value = null } }
    GlassButton(onClick = onClick, style = GlassButtonStyle.Ghost) { cancelButtonContent(texts = texts) }
}

@Composable
private fun saveButtonContent(texts: Texts) {
    Text(texts.save)
}

@Composable
private fun saveButton(onSave: (SourceDraft) -> Unit, draft: MutableState<SourceDraft>, texts: Texts) {
    // draft.value is read at click time, so the latest edits are saved. The button stays disabled
    // while the draft reports isValid as false.
    val onClick = remember(onSave) { { onSave(draft.value) } }
    GlassButton(onClick = onClick, enabled = draft.value.isValid) { saveButtonContent(texts = texts) }
}

@Composable
private fun dialogCancelButtonContent(texts: Texts) {
    Text(texts.cancel)
}

@Composable
private fun dialogCancelButton(onDismiss: () -> Unit, texts: Texts) {
    GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) { dialogCancelButtonContent(texts = texts) }
}

private fun setDraftType(type: SourceType, draft: MutableState<SourceDraft>) {
    draft.value = draft.value.copy(type = type)
}

private fun setDraftField5(draft: MutableState<SourceDraft>, value: String) {
    draft.value = draft.value.copy(username = value)
}

@Composable
private fun chooseFileButtonContent(texts: Texts) {
    Text(texts.chooseFile)
}

@Composable
private fun testConnectionButtonContent(texts: Texts) {
    Text(texts.testConnection)
}

/**
 * Both state changes happen synchronously on click, so the button disables and the old result
 * disappears before the coroutine runs.
 */
private fun startConnectionTest(
    scope: CoroutineScope,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
    texts: Texts,
    graph: AppGraph,
    draft: MutableState<SourceDraft>,
) {
    testing.value = true
    testResult.value = null
    scope.launch {
        runConnectionTest(texts, graph, draft, testResult, testing)
    }
}

@Composable
private fun ColumnScope.SourceDialogContent(
    initial: SourceDraft,
    texts: Texts,
    draft: MutableState<SourceDraft>,
    scope: CoroutineScope,
    graph: AppGraph,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        // Type chips appear only for a new source (id 0); an existing source's type cannot be
        // changed here.
        if (initial.id == 0L) {
            Text(text = texts.sourceType, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            ) {
                SourceType.entries.forEach { type ->
                    GlassChip(
                        selected = draft.value.type == type,
                        onClick = { draft.value = draft.value.copy(type = type) },
                        label = type.label(),
                    )
                }
            }
        }
        // Every edit replaces the draft with a copy, which triggers recomposition of every field
        // that reads it.
        Field(texts.sourceName, draft.value.name) { draft.value = draft.value.copy(name = it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
            // The label is the playlist URL for M3U and the server URL for every other type.
            Field(
                if (draft.value.type == SourceType.M3U) texts.sourceUrl else texts.sourceUrlServer,
                draft.value.url,
                modifier = Modifier.weight(1f),
            ) { draft.value = draft.value.copy(url = it) }
            // An M3U source can also point at a local playlist file.
            if (draft.value.type == SourceType.M3U) {
                GlassButton(
                    {
                        // A chosen file becomes a file: URI. The name is filled from the file name
                        // only when it is blank, so "channels.m3u8" gives "channels", and a typed
                        // name is kept.
                        chooseFile()?.let { f ->
                            val cur = draft.value
                            draft.value = cur.copy(url = f.toURI().toString(), name = cur.name.ifBlank { f.nameWithoutExtension })
                        }
                    },
                    style = GlassButtonStyle.Secondary,
                ) { chooseFileButtonContent(texts) }
            }
        }
        // Warn when the source URL is plain HTTP.
        if (CleartextWarning.isCleartext(draft.value.url)) {
            Text(
                texts.sourceCleartextWarning,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The username and secret fields appear only when the draft's type needs them.
        if (draft.value.requiresUsername) {
            Field(texts.username, draft.value.username) { draft.value = draft.value.copy(username = it) }
        }
        if (draft.value.requiresSecret) {
            // Plex takes a token and other types take a password. For an existing source, the hint
            // texts.passwordKept is shown under the field.
            Field(
                label = if (draft.value.type == SourceType.PLEX) texts.plexToken else texts.password,
                value = draft.value.secret,
                secret = true,
                supporting = if (initial.id != 0L) texts.passwordKept else null,
            ) { draft.value = draft.value.copy(secret = it) }
        }
        // EPG settings apply only to M3U and Xtream sources.
        if (draft.value.type == SourceType.M3U || draft.value.type == SourceType.XTREAM) {
            Field(
                texts.epgUrl,
                draft.value.epgUrl,
            ) { draft.value = draft.value.copy(epgUrl = it) }
            // Raw text of the offset field, kept apart from the draft while editing.
            var offsetText by remember { mutableStateOf(draft.value.epgOffsetMinutes.toString()) }
            // Only text that parses as an Int updates the draft. "90" sets 90 minutes, while "" or
            // "-" leave the previous offset, so a negative value can be typed one character at a
            // time.
            Field(
                texts.sourceEpgOffset,
                offsetText,
            ) {
                offsetText = it
                it.toIntOrNull()?.let { minutes -> draft.value = draft.value.copy(epgOffsetMinutes = minutes) }
            }
            // The user agent chosen here is stored on the draft for M3U and Xtream sources.
            UserAgentPicker(texts, draft.value.userAgent, { draft.value = draft.value.copy(userAgent = it) }, title = texts.userAgent)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
            // The button is disabled while a test is running and while the URL is blank.
            GlassButton(
                enabled = !testing.value && draft.value.url.isNotBlank(),
                onClick = { startConnectionTest(scope, testing, testResult, texts, graph, draft) },
                style = GlassButtonStyle.Secondary,
            ) { testConnectionButtonContent(texts) }
            // The progress bar and result line share the button's row. The result was cleared when
            // the test started, so only one of them shows at a time.
            if (testing.value) {
                LinearProgressIndicator(modifier = Modifier.width(120.dp))
            }
            testResult.value?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The add/edit dialog around [SourceDialogContent]; Save hands the edited draft to [onSave]. */
@Composable
private fun SourceDialog(
    initial: SourceDraft,
    graph: AppGraph,
    texts: Texts,
    onDismiss: () -> Unit,
    onSave: (SourceDraft) -> Unit,
) {
    // Keyed on the initial draft, so opening another source starts from its values.
    val draft = remember(initial) { mutableStateOf(initial) }
    // The testing and testResult holders live with the dialog, so reopening it starts with no
    // result.
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The title switches on the initial draft's id: 0 means add, anything else means edit.
    GlassDialog(
        onDismiss = onDismiss,
        title = if (initial.id == 0L) texts.addSource else texts.editSource,
        confirmButton = { saveButton(onSave, draft, texts) },
        dismissButton = { dialogCancelButton(onDismiss, texts) },
    ) { SourceDialogContent(initial, texts, draft, scope, graph, testing, testResult) }
}

// Tests the draft as it would be saved; the flag drops when the test ends, even on a failure.
private suspend fun runConnectionTest(
    texts: Texts,
    graph: AppGraph,
    draft: MutableState<SourceDraft>,
    testResult: MutableState<String?>,
    testing: MutableState<Boolean>,
) {
    try {
        // The draft is turned into a SourceConfig exactly as saving would, then tested. Success
        // shows the OK text; Error shows the failure text followed by the error's message.
        testResult.value = when (val result = graph.connectionTester.test(sourceConfigOf(graph, draft.value))) {
            is AppResult.Success -> texts.connectionOk
            is AppResult.Error -> "${texts.connectionFailed}: ${result.message}"
        }
    } finally {
        // This runs in finally, so the button is enabled again even when the test throws or the
        // coroutine is cancelled; in that case the result stays null.
        testing.value = false
    }
}
