package com.elredex.desktop.ui

/**
 * 再生要求。
 */
data class PlaybackRequest(
    val url: String,
    val title: String,
    val subtitle: String? = null,
    val isLive: Boolean,
    val userAgent: String? = null,
    val referrer: String? = null,
    /** 再生の開始位置 ms。 */
    val startPositionMs: Long = 0,
    /** 再生中の進捗の送り先。 */
    val progress: ProgressTarget? = null,
)
