package com.elredex.desktop.ui.player

import com.elredex.core.model.Channel

/** Pure channel-selection logic. */
object ChannelNav {
    /**
     * The channel [step] positions from [currentId] in [channels] (wrapping around).
     * null when there is nothing to move to (step 0 or fewer than 2 channels).
     * If [currentId] is not among the channels, fall back to the first channel.
     */
    fun neighbor(channels: List<Channel>, currentId: Long, step: Int): Channel? {
        if (step == 0 || channels.size < 2) return null
        // With duplicate ids, the first match is the one used.
        val idx = channels.indexOfFirst { it.id == currentId }
        return when {
            // floorMod keeps negative steps in range: idx 0, step -1, 5 channels -> index 4.
            idx >= 0 -> channels[Math.floorMod(idx + step, channels.size)]
            else -> channels.first()
        }
    }

    /** "number  name" — e.g. "103  SVT 1" (or just the name when no number is known). */
    fun label(channel: Channel): String =
        listOfNotNull(channel.number?.toString(), channel.name).joinToString("  ")
}
