package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.Texts
import kotlinx.coroutines.launch

// Subtitle search form: API key notice, query field, search button and result list.
@Composable
private fun SubtitleSearchPanel(
    player: MpvPlayer,
    provider: SubtitleSearchProvider,
    title: String,
    texts: Texts,
) {
    // Tied to the composition, so a pending search or download is cancelled when the panel leaves
    // it.
    val scope = rememberCoroutineScope()
    // null = check pending, false/true = API key present or not
    val hasKey = remember { mutableStateOf<Boolean?>(null) }
    // Seeded from title only on first composition; a later title change does not reset the text
    // the user has typed.
    val query      = remember { mutableStateOf(title) }
    val results    = remember { mutableStateOf<List<SubtitleResult>>(emptyList()) }
    val status     = remember { mutableStateOf<String?>(null) }
    val busy       = remember { mutableStateOf(false) }

    // Keyed on Unit, so the key check runs once while the panel stays composed and is not repeated
    // if a key is added later.
    LaunchedEffect(Unit) { hasKey.value = provider.hasApiKey() }

    Column(
        verticalArrangement   = Arrangement.spacedBy(C0reTheme.spacing.xs),
        horizontalAlignment   = Alignment.Start,
    ) {
        when (hasKey.value) {
            null  -> Unit // loading — nothing to show yet
            false -> Text(
                text  = texts.pmSubsNoKey,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            else  -> {
                // Search row: text field + search button
                Row(
                    horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    GlassTextField(
                        value         = query.value,
                        onValueChange = { query.value = it },
                        modifier      = Modifier.weight(1f),
                        placeholder   = texts.pmSubsQuery,
                    )
                    // Results and status are cleared before launching so a previous list or
                    // message is not shown during the new search.
                    GlassButton(
                        onClick     = {
                            busy.value    = true
                            status.value  = null
                            results.value = emptyList()
                            scope.launch {
                                // Reads the query as it is when the coroutine runs.
                                provider.search(query.value)
                                    .onSuccess { list ->
                                        results.value = list
                                        // An empty success shows the no-results message; a
                                        // non-empty list clears the status.
                                        status.value  = if (list.isEmpty()) texts.pmSubsNoResults else null
                                    }
                                    .onFailure { _ ->
                                        status.value = texts.pmSubsError
                                    }
                                // Reached after either outcome of the Result, re-enabling the
                                // search button.
                                busy.value = false
                            }
                        },
                        enabled  = !busy.value,
                        style    = GlassButtonStyle.Ghost,
                    ) { Text(texts.pmSubsSearch) }
                }

                status.value?.let { msg ->
                    Text(msg, style = MaterialTheme.typography.bodySmall)
                }

                results.value.forEach { result ->
                    GlassButton(
                        onClick  = {
                            busy.value   = true
                            status.value = texts.pmSubsDownloading
                            scope.launch {
                                provider.download(result)
                                    .onSuccess { path ->
                                        player.addSubtitle(path)
                                        // Set only after addSubtitle returns, so the loaded
                                        // message follows the player call.
                                        status.value = texts.pmSubsLoaded
                                    }
                                    .onFailure { _ ->
                                        status.value = texts.pmSubsErrorDownload
                                    }
                                // Cleared after both success and failure of the download.
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style    = GlassButtonStyle.Ghost,
                    ) {
                        // A null fileName renders as nothing, e.g. language "en" with no name
                        // shows "EN  ".
                        Text(
                            "${result.language.uppercase()}  ${result.fileName ?: ""}",
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
