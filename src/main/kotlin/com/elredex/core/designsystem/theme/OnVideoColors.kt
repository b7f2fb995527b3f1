package com.elredex.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/** Fixed colours for drawing over video, which is dark or bright whatever the theme. */
object OnVideoColors {
    val content = Color.White
    val contentSecondary = Color(0xB3FFFFFF)
    val accent = Color(0xFF3D8BFF)
    val scrim = Color(0x99000000)
    val progressTrack = Color(0x4DFFFFFF)
}
