/*
 * Builds player requests for live channels, movies and episodes by passing each stored stream URL
 * through the graph's content resolver, and returns null when the resolver gives nothing back.
 * Movie and episode requests carry a progress key and a ProgressTarget. saveProgress later uses
 * that target to write a WatchProgressEntity, and resumePosition reads the same key back to pick a
 * start offset. Both look up the active profile id from preferences on each call, so stored
 * progress is kept per profile.
 */
package com.elredex.desktop.app

import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.model.Channel
import com.elredex.core.model.Episode
import com.elredex.core.model.ProgressType
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress
import com.elredex.desktop.ui.PlaybackRequest
import com.elredex.desktop.ui.ProgressTarget
import kotlinx.coroutines.flow.first

class Playback(private val graph: AppGraph) {

    /**
     * Plays a live channel. Live content never resumes or tracks progress.
     */
    suspend fun forChannel(channel: Channel): PlaybackRequest? {
        // Resolve the stored stream URL into a playable one.
        val s = graph.contentResolver.resolvePlayback(channel.sourceId, channel.streamUrl)
            ?: return null
        return PlaybackRequest(
            url = s.url,
            title = channel.name,
            subtitle = channel.groupTitle,
            isLive = true,
            userAgent = s.userAgent,
            referrer = s.referrer,
        )
    }

    /** Plays a movie, resuming from the stored position when [resume]. */
    suspend fun forMovie(item: VodItem, resume: Boolean): PlaybackRequest? {
        // A null or blank stream URL ends the call with null before the resolver is reached.
        val rawUrl = item.streamUrl?.takeIf(String::isNotBlank) ?: return null
        val s = graph.contentResolver.resolvePlayback(item.sourceId, rawUrl)
            ?: return null
        // resumePosition and saveProgress use this key, so a movie resumes from whatever
        // saveProgress last stored for the same item id.
        val key = WatchProgress.keyFor(ProgressType.MOVIE, item.id)
        // The subtitle joins year and genre with " · ". Year 2010 with no genre gives "2010". With
        // neither, the empty result becomes a null subtitle.
        return PlaybackRequest(
            url = s.url,
            title = item.title,
            subtitle = listOfNotNull(item.year?.toString(), item.genre).joinToString(" · ")
                .takeIf { it.isNotEmpty() },
            isLive = false,
            userAgent = s.userAgent,
            referrer = s.referrer,
            startPositionMs = if (resume) resumePosition(key) else 0L,
            // Persist the resolver's persistent URL when given, else the raw stream URL.
            progress = ProgressTarget(
                key,
                ProgressType.MOVIE,
                item.id,
                item.posterUrl,
                s.persistentUrl ?: rawUrl,
            ),
        )
    }

    /**
     * Uses the series title and poster, with the episode shown in the subtitle. Season 1, episode
     * 3, titled "Pilot", formats as "S01 E03 · Pilot".
     */
    suspend fun forEpisode(series: VodItem, episode: Episode, resume: Boolean): PlaybackRequest? {
        val s = graph.contentResolver.resolvePlayback(episode.sourceId, episode.streamUrl)
            ?: return null
        val key = WatchProgress.keyFor(ProgressType.EPISODE, episode.id)
        return PlaybackRequest(
            url = s.url,
            title = series.title,
            subtitle = "S%02d E%02d · %s".format(episode.season, episode.episode, episode.title),
            isLive = false,
            userAgent = s.userAgent,
            referrer = s.referrer,
            startPositionMs = if (resume) resumePosition(key) else 0L,
            progress = ProgressTarget(
                key,
                ProgressType.EPISODE,
                episode.id,
                series.posterUrl,
                s.persistentUrl ?: episode.streamUrl,
            ),
        )
    }

    /**
     * Returns 0 when there is no stored record or the record is marked completed, so finished
     * items start over.
     */
    suspend fun resumePosition(key: String): Long {
        val profileId = graph.preferences.activeProfileId.first()
        val progress = graph.database.watchProgressDao().get(profileId, key) ?: return 0L
        return if (progress.completed) 0L else progress.positionMs
    }

    /** Persists the current position. Near-complete items are marked finished. */
    suspend fun saveProgress(request: PlaybackRequest, positionMs: Long, durationMs: Long) {
        val target = request.progress ?: return
        // A zero or negative duration stores nothing, which also prevents dividing by zero below.
        if (durationMs <= 0) return
        val profileId = graph.preferences.activeProfileId.first()
        // An item counts as completed at 95% or more. At 5,700,000 ms of 6,000,000 ms the ratio is
        // 0.95, so it is marked completed.
        val completed = positionMs.toFloat() / durationMs >= 0.95f

        val dao = graph.database.watchProgressDao()
        // The timestamp comes from the graph's clock rather than the system time.
        dao.upsert(
            WatchProgressEntity(
                contentKey = target.contentKey,
                type = target.type,
                itemId = target.itemId,
                title = request.title,
                posterUrl = target.posterUrl,
                streamUrl = target.persistentUrl,
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAt = graph.clock.nowMs(),
                completed = completed,
                profileId = profileId,
            ),
        )
    }
}
