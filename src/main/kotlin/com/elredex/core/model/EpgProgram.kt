package com.elredex.core.model

/** One guide entry of the channel with [epgChannelId], airing from [startMs] until [endMs]. */
data class EpgProgram(
    val id: Long,
    val epgChannelId: String,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val startMs: Long,
    val endMs: Long,
) {
    /** True while the programme runs at [nowMs]; the end is exclusive. */
    fun isAiringAt(nowMs: Long): Boolean = nowMs in startMs until endMs
}
