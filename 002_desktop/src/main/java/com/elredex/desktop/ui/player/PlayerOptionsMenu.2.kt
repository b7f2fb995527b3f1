package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.ui.Texts

/**
 * Stacks the title above the content, separated by the theme's xs spacing.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs)) {
        Text(text = title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * With no else branch, a new ZoomMode fails to compile until it gets a label here; the ratio
 * labels are literal and not localized.
 */
private fun zoomLabel(mode: ZoomMode, texts: Texts): String = when (mode) {
    ZoomMode.FIT -> texts.pmZoomFit
    ZoomMode.FILL -> texts.pmZoomFill
    ZoomMode.ZOOM -> texts.pmZoomCrop
    ZoomMode.RATIO_16_9 -> "16:9"
    ZoomMode.RATIO_4_3 -> "4:3"
}
