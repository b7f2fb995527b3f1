package com.elredex.desktop.ui

import androidx.compose.runtime.State

import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync

internal suspend fun saveAndSyncSource(graph: AppGraph, draft: SourceDraft, sync: DesktopSync, sources: State<List<SourceConfig>>) {
    // The sync waits for the save and uses the id it returns.
    val id = saveSource(graph, draft, sources.value.size)
    sync.syncNow(id)
}

/**
 * Adds a new draft (id 0) as the source at [index], the end of the list, or updates the stored
 * source with its login; returns the source id. A new source left without a name is named after
 * its type and place, e.g. "M3U 3".
 */
private suspend fun saveSource(graph: AppGraph, draft: SourceDraft, index: Int): Long {
    val config = sourceConfigOf(graph, draft)
    if (draft.id == 0L) return graph.sourceSecrets.add(config.copy(name = config.name.ifBlank { "${draft.type.label()} ${index + 1}" }))
    graph.sourceSecrets.update(config)
    return draft.id
}

/**
 * The source that [draft] describes. An edit keeps the stored sync time and enabled switch, and
 * the stored password when the field is left blank.
 */
internal suspend fun sourceConfigOf(graph: AppGraph, draft: SourceDraft): SourceConfig {
    val stored = if (draft.id == 0L) null else graph.sources.get(draft.id)?.let { graph.sourceSecrets.full(it) }
    return SourceConfig(
        id = draft.id,
        name = draft.name.trim(),
        type = draft.type,
        url = draft.url.trim(),
        lastSyncedAt = stored?.lastSyncedAt,
        username = draft.username.ifBlank { null },
        password = draft.secret.ifBlank { stored?.password },
        epgUrl = draft.epgUrl.ifBlank { null },
        userAgent = draft.userAgent.ifBlank { null },
        epgOffsetMinutes = draft.epgOffsetMinutes,
        enabled = stored?.enabled ?: true,
    )
}
