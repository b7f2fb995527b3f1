package com.elredex.core.network.plex

import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.fetchJson
import com.elredex.core.network.json.double
import com.elredex.core.network.json.int
import com.elredex.core.network.json.long
import com.elredex.core.network.json.obj
import com.elredex.core.network.json.objects
import com.elredex.core.network.json.str
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Plex Media Server API with a static `X-Plex-Token`: identity, library sections, their
 * movies and shows, a show's episodes, and playable/loadable URLs. Calls throw on network errors
 * and [HttpStatusException] on an HTTP error (401 for a wrong token).
 */
class PlexClient(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /** The server's machine identifier; a cheap check of address and token. */
    suspend fun identity(serverUrl: String, token: String): String =
        container(serverUrl, token, "identity").str("machineIdentifier") ?: throw HttpStatusException(502, "no identity")

    /** The library sections. */
    suspend fun libraries(serverUrl: String, token: String): List<PlexLibrary> =
        container(serverUrl, token, "library/sections").objects("Directory").mapNotNull { d ->
            PlexLibrary(d.str("key") ?: return@mapNotNull null, d.str("title") ?: "", d.str("type") ?: "")
        }

    /** Every movie or show of the section [sectionKey]. */
    suspend fun libraryItems(serverUrl: String, token: String, sectionKey: String): List<PlexItem> =
        container(serverUrl, token, "library/sections/$sectionKey/all").objects("Metadata").mapNotNull(::item)

    /** Every episode of the show [showRatingKey] over all seasons. */
    suspend fun episodes(serverUrl: String, token: String, showRatingKey: String): List<PlexItem> =
        container(serverUrl, token, "library/metadata/$showRatingKey/allLeaves").objects("Metadata").mapNotNull(::item)

    /** The direct-play URL of a media part ([PlexItem.partKey]), token in the query. */
    fun streamUrl(serverUrl: String, token: String, partKey: String): String = withToken(serverUrl, token, partKey)

    /** A loadable URL of a server-relative image path ([PlexItem.thumb]), token in the query. */
    fun imageUrl(serverUrl: String, token: String, path: String): String = withToken(serverUrl, token, path)

    private fun withToken(serverUrl: String, token: String, path: String): String =
        url(serverUrl, path).newBuilder().addQueryParameter("X-Plex-Token", token).build().toString()

    private fun url(serverUrl: String, path: String): HttpUrl =
        (serverUrl.trim().trimEnd('/') + "/" + path.trimStart('/')).toHttpUrl()

    private fun item(m: JsonObject): PlexItem? {
        val part = m.objects("Media").firstOrNull()?.objects("Part")?.firstOrNull()
        return PlexItem(
            ratingKey = m.str("ratingKey") ?: return null,
            type = m.str("type") ?: "",
            title = m.str("title") ?: return null,
            year = m.int("year"),
            summary = m.str("summary"),
            thumb = m.str("thumb"),
            genres = m.objects("Genre").mapNotNull { it.str("tag") },
            rating = m.double("rating") ?: m.double("audienceRating"),
            durationMs = m.long("duration"),
            partKey = part?.str("key"),
            season = m.int("parentIndex"),
            episode = m.int("index"),
        )
    }

    /** GET [path] as JSON and return its `MediaContainer`. */
    private suspend fun container(serverUrl: String, token: String, path: String): JsonObject {
        val request = Request.Builder().url(url(serverUrl, path))
            .header("X-Plex-Token", token).header("Accept", "application/json").build()
        return (okHttp.fetchJson(request, json, ioDispatcher) as? JsonObject)?.obj("MediaContainer")
            ?: throw HttpStatusException(502, "no MediaContainer")
    }
}
