/*
 * Rebuilds the variant list from the player's current track-list property, replacing any earlier
 * list.
 */
package com.elredex.desktop.ui.player

import androidx.compose.runtime.MutableState
import com.elredex.desktop.mpv.MpvPlayer

internal fun loadVideoVariants(player: MpvPlayer, videoVariants: MutableState<List<VideoVariant>>) {
    videoVariants.value = VideoVariants.parse(player.getProperty("track-list"))
}
