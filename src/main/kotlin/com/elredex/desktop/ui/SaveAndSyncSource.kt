package com.elredex.desktop.ui

import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync

internal suspend fun saveAndSyncSource(graph: AppGraph, draft: SourceDraft, sync: DesktopSync) {
    // The sync waits for the save and uses the id it returns.
    val id = saveSource(graph, draft)
    sync.syncNow(id)
}

// Adds a new draft (id 0) or updates the stored source with its login; returns the source id.
private suspend fun saveSource(graph: AppGraph, draft: SourceDraft): Long {
    val config = sourceConfigOf(graph, draft)
    if (draft.id == 0L) return graph.sourceSecrets.add(config)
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
