package com.elredex.desktop.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.MpvTrack

/**
 * Per-session player tweaks.
 *
 * - [speed]/[zoom]/[qualityAuto]: reset for each new content
 * - [audioDelayOverrideMs]: null = no override; set = manual override
 */
class PlayerSession {
    var speed by mutableStateOf(1.0)
        private set
    var zoom by mutableStateOf(ZoomMode.FIT)
        private set

    /** Manual override in ms; null = no override. */
    var audioDelayOverrideMs by mutableStateOf<Int?>(null)
        private set

    /** Baseline audio delay in ms. */
    var audioDelayBaseMs by mutableIntStateOf(0)

    var sleep by mutableStateOf(SleepTimerState())
    var menuOpen by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)
    var qualityAuto by mutableStateOf(true)
    var previousChannelId by mutableStateOf<Long?>(null)
    var nowProgram by mutableStateOf<EpgProgram?>(null)
    var nextProgram by mutableStateOf<EpgProgram?>(null)

    /** Bumped when the player's track list may have changed, so the track lists are read again. */
    var trackListRev by mutableIntStateOf(0)

    /** Selected subtitle track id; zero or below means none. */
    var sid by mutableIntStateOf(0)
        private set

    /** Selected audio track id. */
    var aid by mutableIntStateOf(0)
        private set

    /** Resets speed, zoom and the quality Auto flag to their defaults. */
    fun resetForNewContent() {
        // The audio delay override is left untouched, so it carries over to the next content.
        speed = 1.0
        zoom = ZoomMode.FIT
        qualityAuto = true
    }

    /** Re-applies non-default settings to mpv; speed is only applied to non-live content. */
    fun apply(player: MpvPlayer, isLive: Boolean) {
        // Only non-default values are sent, so this never pushes 1.0 speed or FIT zoom back to
        // mpv.
        if (!isLive && speed != 1.0) player.setProperty("speed", SpeedLogic.toMpv(speed))
        if (zoom != ZoomMode.FIT) zoom.mpvOptions().forEach { (k, v) -> player.setProperty(k, v) }
        // Only the override is sent; audioDelayBaseMs is not applied here.
        audioDelayOverrideMs?.let { player.setProperty("audio-delay", AudioDelayLogic.toMpvSeconds(it)) }
    }

    /**
     * Unlike apply, this sends speed even for live content.
     */
    fun setSpeed(player: MpvPlayer, value: Double) { speed = value; player.setProperty("speed", SpeedLogic.toMpv(value)) }
    fun setZoom(player: MpvPlayer, mode: ZoomMode) { zoom = mode; mode.mpvOptions().forEach { (k, v) -> player.setProperty(k, v) } }
    fun setAudioDelay(player: MpvPlayer, ms: Int) {
        // The clamped value is stored as well as sent, so the state always matches what mpv
        // received.
        val clamped = AudioDelayLogic.clamp(ms)
        audioDelayOverrideMs = clamped
        player.setProperty("audio-delay", AudioDelayLogic.toMpvSeconds(clamped))
    }

    /** Selects subtitle track [id]; zero or below turns subtitles off. */
    fun setSubtitle(player: MpvPlayer, id: Int) {
        sid = id
        player.selectTrack("sid", id.takeIf { it > 0 })
    }

    /** Takes the tracks that mpv plays, the selected entries of freshly read lists, as [aid] and [sid]. */
    fun followTracks(audio: List<MpvTrack>, subtitles: List<MpvTrack>) {
        aid = audio.firstOrNull { it.selected }?.id ?: 0
        sid = subtitles.firstOrNull { it.selected }?.id ?: 0
    }

    /** Selects audio track [id]. */
    fun setAudio(player: MpvPlayer, id: Int) {
        aid = id
        player.selectTrack("aid", id)
    }

    /** Seeks to [sec] when [absolute], else by [sec] from the current position. */
    fun seek(player: MpvPlayer?, sec: Double, absolute: Boolean) {
        if (absolute) player?.seekAbsolute(sec) else player?.seekRelative(sec.toInt())
    }
}
