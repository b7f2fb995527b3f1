package com.elredex.desktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope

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
        // An id of 0 marks a new source, so the type can be picked only when creating; an existing
        // source keeps its type.
        if (initial.id == 0L) {
            Text(text = texts.sourceType, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            ) {
                // Switching type copies the draft, so fields already entered survive the switch.
                SourceType.entries.forEach { type ->
                    GlassChip(
                        selected = draft.value.type == type,
                        onClick = { draft.value = draft.value.copy(type = type) },
                        label = label(type),
                    )
                }
            }
        }
        Field(texts.sourceName, draft.value.name) { draft.value = draft.value.copy(name = it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
            Field(
                if (draft.value.type == SourceType.M3U) texts.sourceUrl else texts.sourceUrlServer,
                draft.value.url,
                modifier = Modifier.weight(1f),
            ) { draft.value = draft.value.copy(url = it) }
            // An M3U source can also point at a local playlist file.
            if (draft.value.type == SourceType.M3U) {
                GlassButton(
                    {
                        chooseFile()?.let { f ->
                            val cur = draft.value
                            // The picked file is stored as a file URI, and its base name fills the
                            // name only when that is blank, so "list.m3u" gives "list" without
                            // replacing a typed name.
                            draft.value = cur.copy(url = f.toURI().toString(), name = cur.name.ifBlank { f.nameWithoutExtension })
                        }
                    },
                    style = GlassButtonStyle.Secondary,
                ) { PickFileLabel(texts) }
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
        // Which credential fields appear follows the draft's flags, not the type directly.
        if (draft.value.requiresUsername) {
            Field(texts.username, draft.value.username) { draft.value = draft.value.copy(username = it) }
        }
        if (draft.value.requiresSecret) {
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
            var offsetText by remember { mutableStateOf(initial.epgOffsetMinutes.toString()) }
            // The field shows the raw text rather than the draft value so partial input is not
            // overwritten on recomposition.
            Field(
                texts.sourceEpgOffset,
                offsetText,
            ) {
                offsetText = it
                // Only text that parses as an Int reaches the draft, so while the field is empty
                // or holds just "-" the draft keeps the last valid offset, e.g. typing "-9"
                // briefly leaves it unchanged at "-".
                it.toIntOrNull()?.let { minutes -> draft.value = draft.value.copy(epgOffsetMinutes = minutes) }
            }
            UserAgentPicker(texts, draft.value.userAgent, { draft.value = draft.value.copy(userAgent = it) }, label = texts.userAgent)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
            GlassButton(
                enabled = !testing.value && draft.value.url.isNotBlank(),
                onClick = { runTest(scope, testing, testResult, texts, graph, draft) },
                style = GlassButtonStyle.Secondary,
            ) { TestButtonLabel(texts) }
            if (testing.value) {
                LinearProgressIndicator(modifier = Modifier.width(120.dp))
            }
            // The last result stays visible until the next test replaces it.
            testResult.value?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
