package com.elredex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elredex.core.model.Channel
import com.elredex.core.model.VodItem
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopCast
import com.elredex.desktop.app.DesktopReminders
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.LiveRecorder
import com.elredex.desktop.app.Playback
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.mpv.RenderMode

/** Top-level desktop UI state, observed by the Compose layer. */
class AppState(
    val graph: AppGraph,
    val sync: DesktopSync,
    val settings: DesktopSettings,
    val playbackController: PlaybackController,
) {
    // Shared playback session.
    val playback = Playback(graph)

    // Hands a playback to an external player, using the user's settings.
    val externalPlayers = ExternalPlayerLauncher(settings)

    var destination by mutableStateOf(Destination.HOME)

    /** Non-null while the detail screen for an item is open. */
    var detail by mutableStateOf<VodItem?>(null)

    /** Non-null while the fullscreen player is open. */
    var playing by mutableStateOf<PlaybackRequest?>(null)

    /** Current mpv rendering mode. */
    var renderMode by mutableStateOf(settings.renderMode)
        /**
         * Changes go through updateRenderMode, so settings and the observed state never drift
         * apart.
         */
        private set

    /** Offline downloads. */
    val downloads = DownloadManager(graph)

    /** Records the open live channel. */
    val recorder = LiveRecorder(graph)

    /** Live-event reminders. */
    val reminders = DesktopReminders(graph)

    /** Cast support, created on first use. */
    val cast: DesktopCast by lazy { DesktopCast() }

    /** Request shown in the mini player, if any. */
    var miniPlayer by mutableStateOf<PlaybackRequest?>(null)

    /** Non-null while the multiview is open. */
    var multiView by mutableStateOf<List<Channel>?>(null)

    /** The channel open in the player. */
    var playingChannel by mutableStateOf<Channel?>(null)

    fun closePlayer() {
        // Stop recording before the player and live channel state are cleared.
        recorder.stop(playbackController.player)
        playing = null
        playingChannel = null
    }

    /**
     * Resolve a downloaded file for the given playback request, returning a copy that plays the
     * local file instead of streaming. Without a downloaded file the request is returned as is.
     */
    fun withLocalFile(request: PlaybackRequest?): PlaybackRequest? {
        if (request == null) return null
        // Without progress or a content key there is nothing to look up among the downloads, so
        // the request plays as given.
        val contentKey = request.progress?.contentKey ?: return request
        val file = downloads.localFileFor(contentKey) ?: return request
        // A local file path needs no HTTP headers, so the user agent and referer are dropped along
        // with the streaming URL.
        return request.copy(url = file.absolutePath, userAgent = null, referrer = null)
    }

    fun updateRenderMode(mode: RenderMode) {
        // The stored value seeds renderMode the next time an AppState is created.
        settings.renderMode = mode
        this.renderMode = mode
    }
}
