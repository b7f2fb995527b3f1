package com.elredex.core.network.trakt

/**
 * What a scrobble is about: a movie, or with [season] and [episode] an episode of the show
 * [title]. Trakt matches it by the ids when known, else by title and year.
 */
data class TraktScrobbleTarget(
    val title: String,
    val year: Int?,
    val imdbId: String? = null,
    val tmdbId: Long? = null,
    val season: Int? = null,
    val episode: Int? = null,
)
