package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.dp
import com.elredex.core.network.opensubtitles.SubtitleResult
import com.elredex.desktop.ui.Texts

/**
 * Reading .value inside a composition subscribes the caller, so every composable that uses these
 * getters recomposes when the state changes.
 */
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

internal fun setPlayerOptionsMenuVariants(variants: MutableState<List<VideoVariant>>, list: List<VideoVariant>) {
    variants.value = list
}

/**
 * The counter only matters as a change signal. Writing the value it already holds, such as 3 over
 * 3, notifies no reader, so a refresh must store a new number, such as 4.
 */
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

/**
 * Null is a third state apart from false, and it is passed through unchanged, so callers must
 * handle it on its own.
 */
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

internal fun setSubtitleSearchPanelBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun hintTooltipPointerEnter(hovered: MutableState<Boolean>, scope: AwaitPointerEventScope, event: PointerEvent) {
    setHintTooltipHovered(hovered, true)
}

private fun hintTooltipPointerExit(hovered: MutableState<Boolean>, scope: AwaitPointerEventScope, event: PointerEvent) {
    setHintTooltipHovered(hovered, false)
}

/**
 * A release clears hover just as an exit does, so the hint hides after a click even while the
 * pointer is still over its anchor.
 */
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
