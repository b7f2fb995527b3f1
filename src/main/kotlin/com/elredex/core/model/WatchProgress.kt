package com.elredex.core.model

/** How far a profile has watched a movie or episode; [contentKey] comes from [keyFor]. */
data class WatchProgress(
    val contentKey: String,
    val type: ProgressType,
    val itemId: Long,
    val title: String,
    val posterUrl: String?,
    /** E.g. "S01 E03" for an episode; null for a movie. */
    val seasonEpisode: String?,
    val positionMs: Long,
    val durationMs: Long,
    val isCompleted: Boolean,
) {
    /** Watched share 0..1; a finished item counts as 1, an unknown duration as 0. */
    val fraction: Float
        get() = when {
            isCompleted -> 1f
            durationMs <= 0L -> 0f
            else -> (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        }

    companion object {
        /**
         * The key under which progress, downloads and recordings of an item are stored, e.g.
         * "movie:42". It is persisted, so its form must never change.
         */
        fun keyFor(type: ProgressType, itemId: Long): String = "${type.name.lowercase()}:$itemId"
    }
}
