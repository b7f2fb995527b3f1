package com.elredex.desktop.ui

import com.elredex.core.model.Channel
import com.elredex.desktop.mpv.MpvPlayer

/** A channel with its player, if any, and an error message, if any. */
internal class Slot(
    val channel: Channel,
    val player: MpvPlayer?,
    val error: String?,
)
