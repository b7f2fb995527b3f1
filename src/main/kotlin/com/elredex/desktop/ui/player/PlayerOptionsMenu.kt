package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay

private const val MAX_RESULTS = 20

private const val TOOLTIP_DELAY_MS = 500L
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
    val hovered = remember { mutableStateOf(false) }
    val show = remember { mutableStateOf(false) }

    // Keyed on hovered, so every change cancels a pending delay. Show is cleared first, so a
    // pointer that leaves within 500 ms never sees the tooltip.
    LaunchedEffect(hovered.value) {
        show.value = false
        if (hovered.value) {
            delay(TOOLTIP_DELAY_MS)
            show.value = true
        }
    }

    // Press clears hovered just as Exit does, so the tooltip stays hidden until the next Enter
    // event, even while the pointer remains over the content.
    Box(
        modifier = modifier
            .onPointerEvent(PointerEventType.Enter) { hovered.value = true }
            .onPointerEvent(PointerEventType.Exit) { hovered.value = false }
            .onPointerEvent(PointerEventType.Press) { hovered.value = false },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        if (show.value) {
            // The offset is in pixels, not dp. A value of -40 lifts the popup 40 px above the
            // top-center of the box.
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
