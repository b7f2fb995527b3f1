package com.elredex.desktop.mpv

import com.elredex.core.model.PlayerSettings
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide mpv defaults.
 *
 * - [options] is the merged map built from the user's [PlayerSettings] and the
 *   [desktop] playback options.
 * - [liveOptions] carries the live-tunable subset of [options] and is updated
 *   on every recompute.
 */
object MpvUserDefaults {
    /** FFmpeg reconnect options for network streams. */
    const val NETWORK_RECONNECT_OPTIONS = "reconnect=1,reconnect_streamed=1,reconnect_on_network_error=1,reconnect_delay_max=8"

    var options: Map<String, String> = emptyMap()

    /** Live-tunable counterpart of [options]. */
    val liveOptions = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Skip interval in seconds (whole seconds; mpv `seek` takes seconds). */
    var seekSeconds: Int = 10

    /** Smart reconnection on/off switch. */
    var smartReconnect: Boolean = true
    /** Cap on reconnection attempts. */
    var maxReconnectAttempts: Int = 8

    var desktop: DesktopPlaybackOptions = DesktopPlaybackOptions()
        private set

    /**
     * Options derived from the user settings alone. Kept separately from
     * [options] (the full merged map) so desktop overrides are re-merged onto
     * this baseline instead of onto an earlier merge.
     */
    private var baseOptions: Map<String, String> = emptyMap()

    /** Project user settings into the map mpv is configured with. */
    fun update(settings: PlayerSettings) {
        baseOptions = settings.toMpvOptions()
        // Integer division truncates, then the result is clamped: 2500 ms gives 2 s, and 500 ms
        // gives 0, which becomes 1.
        seekSeconds = (settings.seekIncrementMs / 1000).coerceIn(1, 600)
        smartReconnect = settings.smartReconnect
        maxReconnectAttempts = settings.maxReconnectAttempts.coerceIn(1, 50)
        recompute()
    }

    /** Re-merge desktop profile overrides; keeps the shared defaults otherwise. */
    fun updateDesktop(value: DesktopPlaybackOptions) {
        desktop = value
        recompute()
    }

    private fun recompute() {
        // Rebuilt from baseOptions and desktop every time, so update and updateDesktop may be
        // called in either order.
        options = mergeMpvOptions(baseOptions, desktop)
        // Set after options, so a collector reacting to a new value finds options already holding
        // the matching merged map.
        liveOptions.value = liveOptionsOf(options)
    }
}
