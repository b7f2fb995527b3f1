package com.elredex.core.data.backup

/** How a restore brings back the content of the restored sources; the app wires it to its sync. */
interface SourceResync {
    /** Syncs source [sourceId]; false (or an exception) counts as a failed sync. */
    suspend fun resync(sourceId: Long): Boolean

    /** Reloads the episodes of series [seriesId]. */
    suspend fun loadEpisodes(seriesId: Long): Boolean
}
