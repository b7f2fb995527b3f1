/*
 * Runs one search with the trimmed query, setting busy before and after it and writing results and
 * status into shared Compose state.
 */
package com.elredex.desktop.ui.player

import androidx.compose.runtime.MutableState
import com.elredex.core.common.AppResult
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.ui.Texts
import java.util.Locale

// Searches in the system language and keeps the 20 most downloaded results.
internal suspend fun searchSubtitles(
    texts: Texts, provider: SubtitleSearchProvider,
    busy: MutableState<Boolean>, status: MutableState<String?>,
    query: MutableState<String>, results: MutableState<List<SubtitleResult>>,
) {
    busy.value = true
    status.value = texts.pmSubsSearching
    when (val r = provider.search(query.value.trim(), Locale.getDefault().language)) {
        is AppResult.Success -> {
            // On Success, 30 hits, for example, become the 20 with the highest downloadCount; on
            // Error the previous results are kept.
            results.value = r.data.sortedByDescending { it.downloadCount }.take(20)
            // Null clears the searching text once anything is found; an empty list shows the
            // no-results text.
            status.value = if (results.value.isEmpty()) texts.pmSubsNone else null
        }
        is AppResult.Error -> status.value = texts.pmSubsFailed
    }
    busy.value = false
}
