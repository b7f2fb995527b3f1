/*
 * Immutable cast status snapshot; the defaults describe an idle, disconnected state at full
 * volume.
 */
package com.elredex.desktop.app

data class CastState(
    val devices: List<CastDevice> = emptyList(),
    val scanning: Boolean = false,
    val connected: CastDevice? = null,
    val playing: Boolean = false,
    val title: String? = null,
    val volume: Float = 1f,
    val error: String? = null,
)
