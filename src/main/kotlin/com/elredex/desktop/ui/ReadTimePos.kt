package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The player's current `time-pos` in seconds, or null when there is no player or no position. */
internal suspend fun readTimePos(player: MpvPlayer?): Double? = withContext(Dispatchers.IO) {
    // A missing or non-numeric property yields null instead of throwing.
    player?.getProperty("time-pos")?.toDoubleOrNull()
}
