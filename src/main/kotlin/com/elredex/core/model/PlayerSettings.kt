package com.elredex.core.model

/** The user's playback settings. */
data class PlayerSettings(
    /** Skip step of the seek keys. */
    val seekIncrementMs: Int = 10_000,
    /** Language codes; null or blank lets the stream decide. */
    val preferredAudioLanguage: String? = null,
    val preferredSubtitleLanguage: String? = null,
    val subtitlesEnabled: Boolean = true,
    val subtitleStyle: SubtitleStyle = SubtitleStyle(),
    val smartReconnect: Boolean = true,
    val maxReconnectAttempts: Int = 8,
    val frameRateMode: FrameRateMode = FrameRateMode.OFF,
    val decoderMode: DecoderMode = DecoderMode.HARDWARE_PREFERRED,
    val tunneling: Boolean = false,
    val nightMode: Boolean = false,
    val autoEnterPip: Boolean = false,
    val backgroundPlayback: Boolean = false,
    val audioDelayMs: Int = 0,
    val minBufferMs: Int = 15_000,
    val maxBufferMs: Int = 50_000,
    /** Added to every guide time, in steps of 15 within -180..180. */
    val epgGlobalOffsetMinutes: Int = 0,
)
