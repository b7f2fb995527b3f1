package com.elredex.desktop.ui.player

import com.elredex.core.model.Channel

/** Player session, extras and the channel-switching callbacks used by the player UI. */
internal class PlayerUi(
    val session: PlayerSession,
    val extras: PlayerExtras,
    val channels: List<Channel>,
    val onZap: (delta: Int) -> Unit,
    val onRecall: () -> Unit,
    val onOpenExternal: (() -> Unit)?,
    val onToggleStats: () -> Unit,
) {
    /**
     * Zapping needs a current channel, a play callback and more than one channel.
     */
    val canZap: Boolean get() = extras.channel != null && extras.onPlayChannel != null && channels.size > 1
}
