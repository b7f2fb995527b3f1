/*
 * Builds the options menu of the desktop player. It offers speed, live-channel zapping, audio
 * delay, subtitle and audio track picks, chapters, zoom, sleep timer, video quality and a row of
 * action buttons, most of them wrapped in a delayed hover tooltip. PlayerOptionsMenu reads its
 * state from PlayerSession. When an MpvPlayer is present it writes changes back through session
 * methods or direct mpv property sets, and the chips then redraw from session fields on the next
 * recomposition. The counter session.trackListRev is shared state: bumping it, after the track
 * menu closes or a downloaded subtitle loads, makes the remembered track lists read mpv again and
 * reloads the video variants. The subtitle search panel keeps its own busy, status and result
 * state and runs searches and downloads in a coroutine scope tied to the panel.
 */
package com.elredex.desktop.ui.player

import com.elredex.desktop.ui.stSectionPlayback
import com.elredex.desktop.ui.avTracksAudio
import com.elredex.desktop.ui.avSubtitles
import com.elredex.desktop.ui.avAudio
import com.elredex.desktop.ui.avTracksButton
import com.elredex.desktop.ui.PlayerTrackMenu
import com.elredex.desktop.mpv.MpvTrack
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.component.GlassDropdown
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.formatTime
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.PlaybackController
import com.elredex.desktop.ui.Texts
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val MAX_RESULTS = 20

/**
 * Milliseconds the pointer must stay over a HintTooltip target before its popup appears.
 */
private const val TOOLTIP_DELAY_MS = 500L
/**
 * Pixels the popup is lifted, passed as a negative y offset so the bubble sits above the top edge
 * of the wrapped content.
 */
private const val TOOLTIP_OFFSET_PX = 40

/// Shows [text] in a popup above [content] once the pointer has rested over it
/// for [TOOLTIP_DELAY_MS]; pressing hides it again.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HintTooltip(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // hovered follows the pointer, while show is what actually draws the popup; keeping them apart
    // lets the delay sit between the two.
    val hovered = remember { mutableStateOf(false) }
    val show = remember { mutableStateOf(false) }

    // Keyed on hovered, so every change cancels the running delay and starts over; entering at 0
    // ms and leaving at 300 ms restarts the effect with hovered false, and show never becomes
    // true.
    LaunchedEffect(hovered.value) {
        // Reset first, so the popup hides at once when hover ends and a new hover waits the full
        // delay again.
        show.value = false
        if (hovered.value) {
            delay(TOOLTIP_DELAY_MS)
            show.value = true
        }
    }

    // Press clears hovered just like Exit, so clicking a wrapped button hides the tooltip; since
    // Enter fires only on entry, it returns only after the pointer leaves and comes back.
    Box(
        modifier = modifier
            .onPointerEvent(PointerEventType.Enter) { hovered.value = true }
            .onPointerEvent(PointerEventType.Exit) { hovered.value = false }
            .onPointerEvent(PointerEventType.Press) { hovered.value = false },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // The Popup is placed relative to this Box, so TopCenter alignment plus the negative
        // offset centres the bubble above the content.
        if (show.value) {
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, -TOOLTIP_OFFSET_PX),
            ) {
                Surface(
                    color = Color(0xFF333333),
                    shape = RoundedCornerShape(6.dp),
                    shadowElevation = 4.dp,
                ) {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White,
                    )
                }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs)) {
        Text(text = title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * Fixed-ratio modes show literal ratio text and the others use localised strings; the when is
 * exhaustive over ZoomMode, so a new mode does not compile until it gets a label here.
 */
internal fun zoomLabel(mode: ZoomMode, texts: Texts): String = when (mode) {
    ZoomMode.FIT -> texts.pmZoomFit
    ZoomMode.FILL -> texts.pmZoomFill
    ZoomMode.ZOOM -> texts.pmZoomCrop
    ZoomMode.RATIO_16_9 -> "16:9"
    ZoomMode.RATIO_4_3 -> "4:3"
}

// Subtitle search form: API key notice, query field, search button and result list.
@Composable
private fun SubtitleSearchPanel(
    session: PlayerSession,
    controller: PlaybackController,
    player: MpvPlayer,
    provider: SubtitleSearchProvider,
    title: String,
    texts: Texts,
) {
    // This scope is cancelled when the panel leaves composition, which also cancels any search or
    // download still running in it.
    val scope = rememberCoroutineScope()
    // null = check pending, false/true = API key present or not
    val hasKey = remember { mutableStateOf<Boolean?>(null) }
    // Seeded with the title once; remember has no key, so the user's edits survive while the panel
    // stays shown, even if title changes.
    val query      = remember { mutableStateOf(title) }
    val results    = remember { mutableStateOf<List<SubtitleResult>>(emptyList()) }
    val status     = remember { mutableStateOf<String?>(null) }
    val busy       = remember { mutableStateOf(false) }

    // Runs once each time the panel enters composition; until it finishes, hasKey stays null and
    // nothing under it is drawn.
    LaunchedEffect(Unit) { hasKey.value = provider.hasApiKey() }

    Column(
        verticalArrangement   = Arrangement.spacedBy(C0reTheme.spacing.xs),
        horizontalAlignment   = Alignment.Start,
    ) {
        // Three-way split on the nullable flag: the else branch is reached only when the provider
        // reported a key.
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
                        onValueChange = { QueryChange(query, it) },
                        // While the field has focus the player's keys (PlaybackController.handleKey) let
                        // what is typed through to it; only Esc still leaves.
                        modifier      = Modifier.weight(1f).onFocusChanged { controller.textFieldFocused = it.isFocused },
                        placeholder   = texts.pmSubsQuery,
                    )
                    // SearchClick ignores a click while busy or with a blank query.
                    GlassButton(
                        onClick     = { SearchClick(scope, busy, query, texts, provider, status, results) },
                        enabled  = !busy.value,
                        style    = GlassButtonStyle.Ghost,
                    ) { SearchLabel(texts) }
                }

                // Shows whatever the last search or download wrote, and nothing while it is null.
                status.value?.let { msg ->
                    Text(msg, style = MaterialTheme.typography.bodySmall)
                }

                // SubtitleClick ignores a click while a search or download runs.
                results.value.forEach { result ->
                    GlassButton(
                        onClick  = { SubtitleClick(scope, busy, texts, provider, result, player, status) },
                        modifier = Modifier.fillMaxWidth(),
                        style    = GlassButtonStyle.Ghost,
                    ) { SubtitleResultLabel(result) }
                }
                // Once a subtitle is loaded the track list is read again, so the new subtitle is listed.
                LaunchedEffect(status.value) { if (status.value == texts.pmSubsLoaded) session.trackListRev++ }
            }
        }
    }
}

private fun hintTooltipHovered(hovered: MutableState<Boolean>): Boolean {
    return hovered.value
}

private fun setHintTooltipHovered(hovered: MutableState<Boolean>, value: Boolean) {
    hovered.value = value
}

private fun hintTooltipShow(show: MutableState<Boolean>): Boolean {
    return show.value
}

private fun setHintTooltipShow(show: MutableState<Boolean>, value: Boolean) {
    show.value = value
}

private fun playerOptionsMenuVariants(variants: MutableState<List<VideoVariant>>): List<VideoVariant> {
    return variants.value
}

/**
 * Writing a new list recomposes qualityOptions when it is the same state, and that function shows
 * chips only when the list holds two or more entries.
 */
internal fun setPlayerOptionsMenuVariants(variants: MutableState<List<VideoVariant>>, list: List<VideoVariant>) {
    variants.value = list
}

private fun playerOptionsMenuQualityRefresh(qualityRefresh: MutableIntState): Int {
    return qualityRefresh.intValue
}

private fun setPlayerOptionsMenuQualityRefresh(qualityRefresh: MutableIntState, value: Int) {
    qualityRefresh.intValue = value
}

private fun playerOptionsMenuShowSubs(showSubs: MutableState<Boolean>): Boolean {
    return showSubs.value
}

private fun setPlayerOptionsMenuShowSubs(showSubs: MutableState<Boolean>, value: Boolean) {
    showSubs.value = value
}

private fun subtitleSearchPanelHasKey(hasKey: MutableState<Boolean?>): Boolean? {
    return hasKey.value
}

private fun setSubtitleSearchPanelHasKey(hasKey: MutableState<Boolean?>, value: Boolean?) {
    hasKey.value = value
}

internal fun subtitleSearchPanelQuery(query: MutableState<String>): String {
    return query.value
}

private fun setSubtitleSearchPanelQuery(query: MutableState<String>, value: String) {
    query.value = value
}

internal fun subtitleSearchPanelResults(results: MutableState<List<SubtitleResult>>): List<SubtitleResult> {
    return results.value
}

internal fun setSubtitleSearchPanelResults(results: MutableState<List<SubtitleResult>>, list: List<SubtitleResult>) {
    results.value = list
}

private fun subtitleSearchPanelStatus(status: MutableState<String>): String {
    return status.value
}

internal fun setSubtitleSearchPanelStatus(status: MutableState<String>, value: String) {
    status.value = value
}

private fun subtitleSearchPanelBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

/**
 * A true value disables the search button and makes both SearchClick and SubtitleClick return
 * without launching anything.
 */
internal fun setSubtitleSearchPanelBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun hintTooltipPointerEnter(hovered: MutableState<Boolean>, scope: AwaitPointerEventScope, event: PointerEvent) {
    setHintTooltipHovered(hovered, true)
}

private fun hintTooltipPointerExit(hovered: MutableState<Boolean>, scope: AwaitPointerEventScope, event: PointerEvent) {
    setHintTooltipHovered(hovered, false)
}

private fun hintTooltipPointerRelease(hovered: MutableState<Boolean>, scope: AwaitPointerEventScope, event: PointerEvent) {
    setHintTooltipHovered(hovered, false)
}

@Composable
private fun hintTooltipContent(text: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 4.dp,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// Recomposes the tooltip with the same arguments.
@Composable
private fun hintTooltipUpdate(text: String, modifier: Modifier, content: @Composable () -> Unit) {
    HintTooltip(text = text, modifier = modifier, content = content)
}

@Composable
private fun RowScope.playerOptionsMenuResetLabel(texts: Texts) {
    Text(text = texts.pmReset)
}

/**
 * Lays out the menu as a column of sections, each shown only when its inputs allow it.
 * Player-dependent sections need a non-null player, the channel section needs ui.extras.channel,
 * and chapters need a non-empty list. delayMs and nowMs come in as plain values, so the audio
 * delay label and the remaining sleep time refresh only when the caller recomposes with new
 * numbers.
 */
@Composable
@OptIn(ExperimentalTime::class)
internal fun PlayerOptionsMenu(
    session: PlayerSession,
    controller: PlaybackController,
    player: MpvPlayer?,
    chapters: List<ChapterInfo>,
    delayMs: Int,
    texts: Texts,
    ui: PlayerUi,
    isLive: Boolean,
    nowMs: Long,
    title: String,
) {
    val spacing = C0reTheme.spacing
    val mpv = player

    Column(Modifier.padding(horizontal = spacing.s), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        PmSection(texts.stSectionPlayback) {
            Text(
                texts.pmSpeed,
                style = MaterialTheme.typography.labelLarge,
                color = C0reTheme.type.onSurface,
                modifier = Modifier.padding(bottom = spacing.xs),
            )
            // With no player only the speed heading is drawn, without chips or the live notice.
            if (mpv != null) SpeedOption(isLive, texts, session, mpv)
        }

        // Live: the programme now and next, and zapping (PgUp/PgDn, Backspace).
        ui.extras.channel?.let { channel ->
            PmSection(channel.name) {
                // Now and next lines appear only for the programmes the session currently has,
                // each independently.
                session.nowProgram?.let { Text("${texts.pmNowLabel}: ${it.title}", style = MaterialTheme.typography.bodySmall) }
                session.nextProgram?.let { Text("${texts.pmNextLabel}: ${it.title}", style = MaterialTheme.typography.bodySmall) }
                // canZap gates all three buttons together; onZap gets −1 for the previous channel
                // and +1 for the next, and onRecall handles the last-channel button.
                if (ui.canZap) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.xs)) {
                        HintTooltip(texts.pmPrevChannelTip) {
                            GlassButton(onClick = { ui.onZap(-1) }, style = GlassButtonStyle.Ghost) { Text(texts.pmPrevChannel) }
                        }
                        HintTooltip(texts.pmNextChannelTip) {
                            GlassButton(onClick = { ui.onZap(+1) }, style = GlassButtonStyle.Ghost) { Text(texts.pmNextChannel) }
                        }
                        HintTooltip(texts.pmLastChannelTip) {
                            GlassButton(onClick = ui.onRecall, style = GlassButtonStyle.Ghost) { Text(texts.pmLastChannel) }
                        }
                    }
                }
            }
        }

        if (mpv != null) {
            PmSection(texts.avAudio) {
                HintTooltip(texts.pmAudioDelayTip) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The lambda is remembered with delayMs as a key, so it is rebuilt
                        // whenever the delay changes and each click steps from the current value;
                        // with delayMs 100 the minus button calls AudioDelayLogic.step(100, -50).
                        GlassButton(
                            onClick = remember(session, mpv, delayMs) {
                                { session.setAudioDelay(mpv, AudioDelayLogic.step(delayMs, -50)) }
                            },
                            style = GlassButtonStyle.Ghost,
                        ) {
                            Icon(Icons.Filled.Remove, null, Modifier.size(16.dp))
                        }
                        Text(
                            AudioDelayLogic.label(delayMs),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(horizontal = C0reTheme.spacing.s),
                        )
                        GlassButton(
                            onClick = remember(session, mpv, delayMs) {
                                { session.setAudioDelay(mpv, AudioDelayLogic.step(delayMs, 50)) }
                            },
                            style = GlassButtonStyle.Ghost,
                        ) {
                            Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
                        }
                        // Reset writes 0 directly instead of stepping, which is why its remember
                        // key leaves out delayMs.
                        GlassButton(
                            onClick = remember(session, mpv) { { session.setAudioDelay(mpv, 0) } },
                            style = GlassButtonStyle.Ghost,
                        ) {
                            Text(texts.pmReset, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }

        val mpvTracks = mpv
        if (mpvTracks != null) {
            // Both lists are read from mpv only when trackListRev changes, not on every
            // recomposition; tracks mpv adds later stay hidden until something bumps the counter.
            val audioTracks = remember(session.trackListRev) { mpvTracks.audioTracks() }
            val subTracks = remember(session.trackListRev) { mpvTracks.subtitleTracks() }
            // The boxes name what mpv plays whenever the lists are read, and a pick below after that.
            LaunchedEffect(audioTracks, subTracks) { session.followTracks(audioTracks, subTracks) }
            PmSection(texts.avSubtitles) {
                PmLabel(texts.avSubtitles)
                // indexOfFirst returns −1 for an id not in the list, and coerceAtLeast turns that
                // into 0; a sid of 3 with track ids [2, 3] gives index 1, while a sid of 0 or
                // below also gives 0.
                GlassDropdown(
                    label = pmTrackLabel(session.sid, texts.tracksNone),
                    options = subTracks.map { pmTrackLabel(it, texts.tracksNone) },
                    selectedIndex = if (session.sid <= 0) 0 else subTracks.indexOfFirst { it.id == session.sid }.coerceAtLeast(0),
                    onSelect = { i -> session.setSubtitle(mpvTracks, subTracks[i].id) },
                )

                PmLabel(texts.avTracksAudio)
                // Read once, so the label and the selected index in this pass come from the same
                // audio id.
                val audioPick = session.aid
                GlassDropdown(
                    label = pmTrackLabel(audioTracks.firstOrNull { it.id == audioPick }, texts.tracksNone),
                    options = audioTracks.map { pmTrackLabel(it, texts.tracksNone) },
                    selectedIndex = audioTracks.indexOfFirst { it.id == audioPick }.coerceAtLeast(0),
                    onSelect = { i -> session.setAudio(mpvTracks, audioTracks[i].id) },
                )

                // Tracks, a subtitle file and the subtitle delay; the lists above are read again on close.
                val showTracks = remember { mutableStateOf(false) }
                GlassButton(onClick = { showTracks.value = !showTracks.value }, icon = C0reIcons.subtitles, style = GlassButtonStyle.Ghost) {
                    Text(texts.avTracksButton)
                }
                // Only closing the track menu bumps the counter; picks made in the two dropdowns
                // above do not.
                if (showTracks.value) PlayerTrackMenu(mpvTracks, texts) { showTracks.value = false; session.trackListRev++ }
            }
        }

        // Chapter rows appear whether or not a player exists; a click passes the nullable player
        // as it is to session.seek with the chapter's start in seconds.
        if (chapters.isNotEmpty()) {
            PmSection(texts.pmChapters) {
                chapters.forEach { ch ->
                    Row(
                        Modifier.fillMaxWidth().clip(C0reTheme.shapes.s)
                            .clickable { session.seek(player, ch.startSec, true) }
                            .padding(horizontal = spacing.s, vertical = spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(spacing.s),
                    ) {
                        // Start time first, drawn in the dimmer placeholder colour, then the
                        // title, cut to one line.
                        Text(formatTime(ch.startSec), style = MaterialTheme.typography.labelMedium, color = C0reTheme.type.placeholder)
                        Text(ch.title, style = MaterialTheme.typography.labelMedium, color = C0reTheme.type.onSurface, maxLines = 1)
                    }
                }
            }
        }

        // Zoom, sleep timer and quality need a player, because each of their chips writes to it or
        // reads from it.
        if (mpv != null) {
            PmSection(texts.pmZoom) { ZoomTip(texts, session, mpv) }
            PmSection(texts.pmSleep) { sleepTimerSection(session, texts, nowMs, isLive) }
            val variants = remember { mutableStateOf<List<VideoVariant>>(emptyList()) }
            val qualityRefresh = remember { mutableIntStateOf(0) }
            // Reloads the variants when the player changes, when the track list counter is bumped,
            // or when a quality chip increments qualityRefresh, so the selected flags reflect
            // mpv's choice after each pick.
            LaunchedEffect(mpv, session.trackListRev, qualityRefresh.intValue) { loadVideoVariants(mpv, variants) }
            PmSection(texts.pmQuality) { qualityOptions(session, mpv, texts, qualityRefresh, variants) }
        }
        // Toggled by the subtitle button in PlayerOptionsMenuItems; kept here because the panel is
        // drawn below the button row, not inside it.
        val showSubs = remember { mutableStateOf(false) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.xs)) {
            // Dismissing only sets session.menuOpen to false; closing the menu is left to whatever
            // observes that flag.
            PlayerOptionsMenuItems(texts, ui, { session.menuOpen = false }, showSubs)
        }
        // The panel needs the toggle, a player and a subtitle provider all at once; without a
        // player the toggle changes state but nothing is drawn.
        if (showSubs.value && mpv != null) ui.extras.subtitles?.let { SubtitleSearchPanel(session, controller, mpv, it, title, texts) }
    }
}

/** A labelled group of player menu controls. */
@Composable
private fun PmSection(label: String, content: @Composable ColumnScope.() -> Unit) {
    // Every section puts its label first and then its content, xs apart, inside the caller's
    // column.
    Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs)) {
        PmLabel(label)
        content()
    }
}

@Composable
private fun PmLabel(label: String) {
    Text(
        label,
        style = MaterialTheme.typography.labelLarge,
        color = C0reTheme.type.onSurface,
    )
}

/** Speed chips (titled {@link SpeedTip}). Live: disabled line. */
@Composable
private fun SpeedOption(isLive: Boolean, texts: Texts, session: PlayerSession, player: MpvPlayer) {
    // Live streams get a notice instead of the chips, so speed cannot be changed there.
    if (isLive) {
        Text(
            text = texts.pmSpeedLiveOff,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        HintTooltip(texts.pmSpeedTip) { SpeedTip(session, player) }
    }
}

/** The speed chips; a chip counts as selected within 0.001 of the session speed. */
@Composable
private fun SpeedTip(session: PlayerSession, player: MpvPlayer) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        // With the 0.001 tolerance, a session speed of 1.0004 still selects a step of 1.0, while
        // 1.002 does not; each chip's click lambda is remembered per step value.
        SpeedLogic.STEPS.forEach { s ->
            GlassChip(
                selected = kotlin.math.abs(session.speed - s) < 0.001,
                onClick = remember(session, player, s) { { session.setSpeed(player, s) } },
                label = SpeedLogic.label(s),
            )
        }
    }
}

/** Track label for the selected subtitle id; zero or below is "none". */
private fun pmTrackLabel(sid: Int, noneText: String): String = if (sid <= 0) noneText else "#$sid"

/** Track label from language and title, else its id; no track is "none". */
private fun pmTrackLabel(track: MpvTrack?, noneText: String): String =
    track?.let { listOfNotNull(it.lang?.uppercase(), it.title).joinToString(" – ").ifEmpty { "#${it.id}" } } ?: noneText

/**
 * Zoom modes as wrapping chips.
 * {@code remember} per chip. Consumed by {@link ZoomFlowRow} inside a {@code FlowRow} scope.
 */
@Composable
private fun FlowRowScope.ZoomChips(
    session: PlayerSession,
    player: MpvPlayer,
    texts: Texts,
) {
    // Chips follow the declaration order of ZoomMode; exactly the one equal to session.zoom is
    // drawn as selected.
    ZoomMode.entries.forEach { m ->
        val sel = session.zoom == m
        // Remembered per mode, so each chip keeps a lambda that sets its own mode rather than the
        // last one looped over.
        val onClick = remember(session, player, m) { { session.setZoom(player, m) } }
        GlassChip(sel, onClick, label = zoomLabel(m, texts))
    }
}

/** The zoom-modes FlowRow container. */
@Composable
private fun ZoomFlowRow(session: PlayerSession, player: MpvPlayer, texts: Texts) {
    // Wraps the zoom chips onto further lines when the menu is too narrow for one row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        ZoomChips(session, player, texts)
    }
}

/** Zoom modes wrapped in a {@link HintTooltip}. */
@Composable
private fun ZoomTip(texts: Texts, session: PlayerSession, player: MpvPlayer) {
    // The tooltip covers the whole chip row, not single chips.
    HintTooltip(text = texts.pmZoomTip) {
        ZoomFlowRow(session, player, texts)
    }
}

/** Off chip + timed durations + (VOD only) end-of-item. Consumed by {@link SleepFlowRow}. */
@Composable
private fun FlowRowScope.SleepChips(
    sleep: SleepTimerState,
    session: PlayerSession,
    texts: Texts,
    isLive: Boolean,
) {
    // Each chip replaces session.sleep with the state returned by the call instead of changing
    // sleep in place, and the remember keys include sleep so a click always starts from the
    // current state.
    GlassChip(
        selected = !sleep.active,
        onClick = remember(session, sleep) { { session.sleep = sleep.cancel() } },
        label = texts.pmSleepOff,
    )
    // A duration chip is selected only when the stored step is this entry's index and a deadline
    // is set; for the second entry of MINUTES that means step 1 with endsAtMs not null.
    SleepTimerState.MINUTES.forEach { m ->
        val sel = sleep.step == SleepTimerState.MINUTES.indexOf(m) && sleep.endsAtMs != null
        // startMinutes gets the wall-clock time of the click, not the nowMs handed to the menu.
        GlassChip(
            selected = sel,
            onClick = remember(session, sleep, m) {
                { session.sleep = sleep.startMinutes(m, System.currentTimeMillis()) }
            },
            label = texts.pmSleepMinutes(m),
        )
    }
    // End-of-item is offered only for on-demand items, since a live stream has no item end.
    if (!isLive) {
        GlassChip(
            selected = sleep.atEndOfItem,
            onClick = remember(session, sleep) { { session.sleep = sleep.endOfItem() } },
            label = texts.pmSleepEndOfItem,
        )
    }
}

/** The wrapping FlowRow shell for sleep chips. */
@Composable
private fun SleepFlowRow(
    sleep: SleepTimerState,
    session: PlayerSession,
    texts: Texts,
    isLive: Boolean,
) {
    // Uses the same xs spacing both ways as the zoom and quality rows.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        SleepChips(sleep, session, texts, isLive)
    }
}

/** Sleep-timer with a wrapping FlowRow of chips (Off + durations + VOD end-of-item). */
@Composable
private fun MasterTip(sleep: SleepTimerState, session: PlayerSession, texts: Texts, isLive: Boolean) {
    HintTooltip(text = texts.pmSleepTip) {
        SleepFlowRow(sleep, session, texts, isLive)
    }
}

// Composables that lay out the sleep timer, quality and stats/external/subtitle buttons
// of the player options menu.

// ===================== 슬립 타이머 ============================================
// 툴팁 안에 타이머 컨트롤을 두고, 남은 시간과 "항목 끝에서 정지" 상태를 그 아래에 표시.
@Composable
private fun sleepTimerSection(
    session: PlayerSession,
    texts: Texts,
    nowMs: Long,
    isLive: Boolean,
) {
    // Read once per recomposition; the chips below act on this snapshot and store their result
    // back into session.sleep.
    val sleep = session.sleep
    HintTooltip(texts.pmSleepTip) {
        SleepFlowRow(sleep, session, texts, isLive)
    }
    // remainingMs returns null when there is no countdown to show; the milliseconds become seconds
    // for formatTime, so 90500 becomes 90.5.
    sleep.remainingMs(nowMs)?.let { rem ->
        Text(
            texts.pmSleepRemaining(formatTime(rem / 1000.0)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The end-of-item notice is shown apart from the countdown line, so either one, both or
    // neither can appear.
    if (sleep.atEndOfItem) {
        Text(
            texts.pmSleepAtEndActive,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ===================== 화질 ===================================================
// variant 가 2개 미만이면 안내 문구만 표시. 선택은 mpv 의 "vid" 속성에
// "auto" 또는 variant id 를 설정하고 qualityRefresh 를 1 올린다.
@Composable
private fun qualityOptions(
    session: PlayerSession,
    player: MpvPlayer,
    texts: Texts,
    qualityRefresh: MutableIntState,
    variants: MutableState<List<VideoVariant>>,
) {
    // A single variant means there is nothing to choose, so one variant shows the same notice as
    // none.
    if (variants.value.size < 2) {
        Text(
            texts.pmQualityNone,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        ) {
            GlassChip(
                selected = session.qualityAuto,
                onClick = remember(session, player) {
                    {
                        // Flag first, then the mpv property, then the refresh bump; the bump
                        // restarts the loading effect in PlayerOptionsMenu so the variants'
                        // selected flags are read again.
                        session.qualityAuto = true
                        player.setProperty("vid", "auto")
                        qualityRefresh.intValue = qualityRefresh.intValue + 1
                    }
                },
                label = texts.pmQualityAuto,
            )
            // A variant chip lights only outside auto mode, so under auto no variant chip is
            // highlighted even if mpv reports one as selected.
            for (v in variants.value) {
                GlassChip(
                    selected = !session.qualityAuto && v.selected,
                    onClick = remember(session, player, v) {
                        {
                            session.qualityAuto = false
                            // The variant id is sent to mpv's vid property as text, the same
                            // property auto mode sets to "auto".
                            player.setProperty("vid", v.id.toString())
                            qualityRefresh.intValue = qualityRefresh.intValue + 1
                        }
                    },
                    label = v.label,
                )
            }
        }
    }
}

@Composable
private fun statsButton(ui: PlayerUi, texts: Texts) {
    // The click goes straight to ui.onToggleStats; the button itself keeps no state.
    GlassButton(
        onClick = ui.onToggleStats,
        style = GlassButtonStyle.Ghost,
        icon = C0reIcons.info,
    ) { Text(texts.pmStats) }
}

@Composable
private fun externalButton(open: () -> Unit, texts: Texts) {
    // Receives the already unwrapped callback, so it is only called where onOpenExternal was not
    // null.
    GlassButton(onClick = open, style = GlassButtonStyle.Ghost) { Text(texts.pmExternal) }
}

// 자막 열기 버튼의 레이블.
@Composable
private fun RowScope.openSubsButtonLabel(texts: Texts) {
    Text(texts.pmOpenSubs)
}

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
        // The stats button is always present, unlike the external and subtitle buttons below.
        statsButton(ui, texts)
    }

    // Ouvrir dans un lecteur externe.
    ui.onOpenExternal?.let { openExternal ->
        HintTooltip(texts.pmExternalTip) {
            // Drawn only when the UI supplies an external-player callback.
            externalButton(openExternal, texts)
        }
    }

    // Sous-titres : affiche ou masque le panneau de recherche.
    val provider = ui.extras.subtitles
    // Without a subtitle provider the toggle is not offered, which matches the check in
    // PlayerOptionsMenu that needs a provider to draw the panel.
    if (provider != null) {
        HintTooltip(texts.pmOpenSubsTip) {
            GlassButton(
                onClick = { showSubs.value = !showSubs.value },
                icon = C0reIcons.subtitles,
                style = GlassButtonStyle.Ghost,
            ) {
                openSubsButtonLabel(texts)
            }
        }
    }

    // Fermer.
    GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) {
        // Always the last button in the row.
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
    // isBlank also rejects whitespace, so a query of two spaces is ignored; the busy check stops a
    // search from starting while a download runs too, because both share one flag.
    if (busy.value || query.value.isBlank()) {
        return
    }
    // Launched in the panel's scope, so leaving the panel cancels the search with it.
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
    // Same busy flag as the search, so one click on a result while either runs is dropped, not
    // queued.
    if (busy.value) {
        return
    }
    scope.launch {
        fetchSubtitle(texts, provider, r, player, busy, status)
    }
}

@Composable
private fun RowScope.SubtitleResultLabel(r: SubtitleResult) {
    // Joins upper-cased language, release name and download count with middle dots; language "en",
    // release "Film", count 1200 and hearing-impaired gives "EN · Film · ↓1200 · HI", cut with an
    // ellipsis to one line.
    Text(
        text = "${r.language.uppercase()} · ${r.release} · ↓${r.downloadCount}" +
            if (r.hearingImpaired) " · HI" else "",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Fixed label for a 50 ms step backward, the same step size the audio-delay buttons pass to
 * AudioDelayLogic.step.
 */
internal val lambdaMinus50Ms: @Composable (RowScope.() -> Unit) = { Text("−50 ms") }

/**
 * Fixed label for a 50 ms step forward, the counterpart of lambdaMinus50Ms.
 */
internal val lambdaPlus50Ms: @Composable (RowScope.() -> Unit) = { Text("+50 ms") }
