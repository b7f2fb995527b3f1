package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Éléments du menu : statistiques, lecteur externe, sous-titres et fermeture. */
@Composable
private fun FlowRowScope.PlayerOptionsMenuItems(
    texts: Texts,
    ui: PlayerUi,
    onDismiss: () -> Unit,
    showSubs: MutableState<Boolean>,
) {
    // Statistiques.
    HintTooltip(texts.pmStatsTip) {
        StatsTooltipContent(ui, texts)
    }

    // Ouvrir dans un lecteur externe.
    ui.onOpenExternal?.let { openExternal ->
        HintTooltip(texts.pmExternalTip) {
            ExternalTooltipContent(openExternal, texts)
        }
    }

    // Sous-titres : affiche ou masque le panneau de recherche.
    val provider = ui.extras.subtitles
    // Without a subtitle provider the toggle button is not shown, so the search panel cannot be
    // opened from this menu.
    if (provider != null) {
        HintTooltip(texts.pmOpenSubsTip) {
            GlassButton(
                onClick = { showSubs.value = !showSubs.value },
                icon = C0reIcons.subtitles,
                style = GlassButtonStyle.Ghost,
            ) {
                SubtitlesButtonLabel(texts)
            }
        }
    }

    // Fermer.
    GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) {
        Text(texts.pmClose)
    }
}

private fun QueryChange(
    query: MutableState<String>,
    value: String,
) {
    query.value = value
}

private fun SearchClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    query: MutableState<String>,
    texts: Texts,
    provider: SubtitleSearchProvider,
    status: MutableState<String?>,
    results: MutableState<List<SubtitleResult>>,
) {
    // Ignores the click while busy is set or the query is empty or whitespace-only, so no search
    // starts in either case.
    if (busy.value || query.value.isBlank()) {
        return
    }
    scope.launch {
        searchSubtitles(texts, provider, busy, status, query, results)
    }
}

@Composable
private fun RowScope.SearchLabel(texts: Texts) {
    Text(texts.pmSubsSearch)
}

private fun SubtitleClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    texts: Texts,
    provider: SubtitleSearchProvider,
    r: SubtitleResult,
    player: MpvPlayer,
    status: MutableState<String?>,
) {
    // A click on a result does nothing while busy is set, so a second download cannot start from
    // here during one in progress.
    if (busy.value) {
        return
    }
    scope.launch {
        downloadSubtitle(texts, provider, r, player, busy, status)
    }
}

@Composable
private fun RowScope.SubtitleResultLabel(r: SubtitleResult) {
    // One line per result, cut with an ellipsis when too long. For language "en", release
    // "Show.S01E02", 1520 downloads and hearing-impaired set, it reads "EN · Show.S01E02 · ↓1520 ·
    // HI".
    Text(
        text = "${r.language.uppercase()} · ${r.release} · ↓${r.downloadCount}" +
            if (r.hearingImpaired) " · HI" else "",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
