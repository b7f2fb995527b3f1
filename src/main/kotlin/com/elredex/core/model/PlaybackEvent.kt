package com.elredex.core.model

/** A playback change of a movie or episode, at [percent] (0..100) of its length. */
data class PlaybackEvent(
    val type: ProgressType,
    val itemId: Long,
    val action: PlaybackAction,
    val percent: Double,
)
