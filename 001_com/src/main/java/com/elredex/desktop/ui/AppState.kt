package com.elredex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elredex.core.model.Channel
import com.elredex.core.model.VodItem
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopCast
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.LiveRecorder
import com.elredex.desktop.app.Playback
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.mpv.RenderMode

/** Holds the desktop app's navigation and playback state. */
class AppState(
    val graph: AppGraph,
    val sync: DesktopSync,
    val settings: DesktopSettings,
    val playbackController: PlaybackController,
) {
    val playback = Playback(graph)

    /** Launches configured external players. */
    val externalPlayers = ExternalPlayerLauncher(settings)

    var destination by mutableStateOf(Destination.LIVE)

    /** Non-null while a detail screen is shown. */
    var detail by mutableStateOf<VodItem?>(null)

    /** Non-null while the player screen is open. */
    var playing by mutableStateOf<PlaybackRequest?>(null)

    /** Current render mode, initialised from the settings. */
    var renderMode by mutableStateOf(settings.renderMode)
        /**
         * Writes go through updateRenderMode, so the settings value and this state stay in step.
         */
        private set

    val downloads = DownloadManager(graph)

    /** Recorder for live channels. */
    val recorder = LiveRecorder(graph)

    /** Cast sender, created on first use. */
    val cast by lazy { DesktopCast() }

    var miniPlayer by mutableStateOf<PlaybackRequest?>(null)

    /** Channels shown in the multi-view; non-null while open. */
    var multiView by mutableStateOf<List<Channel>?>(null)

    /** The channel currently playing in the in-window player. */
    var playingChannel by mutableStateOf<Channel?>(null)

    fun closePlayer() {
        // The recorder is stopped with the current player before the player screen state is
        // cleared.
        recorder.stop(playbackController.player)
        playing = null
        playingChannel = null
    }

    /**
     * If the content is already downloaded, swap in the local file so
     * playback uses the on-disk copy instead of streaming.
     */
    fun withLocalFile(request: PlaybackRequest?): PlaybackRequest? {
        // A null request, a request without a progress content key, or content with no downloaded
        // file all return the request unchanged.
        val key = request?.progress?.contentKey ?: return request
        val file = downloads.localFileFor(key) ?: return request
        // The absolute path of the local file replaces the stream id, and both extension fields
        // are cleared along with it.
        return request.copy(streamId = file.absolutePath, extension = null, containerExtension = null)
    }

    fun updateRenderMode(mode: RenderMode) {
        // Persisted first, then mirrored into observable state.
        settings.renderMode = mode
        renderMode = mode
    }
}
