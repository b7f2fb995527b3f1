package com.elredex.core.model

/** How subtitles are drawn. */
data class SubtitleStyle(
    /** Size factor; 1 is mpv's default size. */
    val textSizeScale: Float = 1f,
    /** Box behind the text as ARGB; alpha 0 means none. */
    val backgroundColor: Long = 0x00000000L,
    val edgeOutline: Boolean = true,
)
