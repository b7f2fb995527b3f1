package com.elredex.core.data.backup

/** What a decoded backup holds, shown before the user agrees to replace the current data. */
data class BackupSummary(
    val sources: Int,
    val profiles: Int,
    val categories: Int,
    val favorites: Int,
    val progress: Int,
    val hasParentalPin: Boolean,
    val hasOpenSubtitles: Boolean,
    val hasTrakt: Boolean,
)
