/*
 * Suspends while graph.live toggles the favorite for the given channel's id.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Channel
import com.elredex.desktop.app.AppGraph

internal suspend fun toggleChannelFavorite(graph: AppGraph, current: Channel) {
    graph.live.toggleFavorite(current.id)
}
