package com.elredex.desktop.ui

import com.elredex.desktop.mpv.MpvPlayer
import kotlinx.coroutines.flow.FlowCollector

/** Collector applying each received property to the player. */
internal class PlayerPropertyCollector(private val player: MpvPlayer) :
    FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        // Each entry is set in map iteration order; an empty map changes nothing.
        value.forEach { (name, v) -> player.setProperty(name, v) }
    }
}
