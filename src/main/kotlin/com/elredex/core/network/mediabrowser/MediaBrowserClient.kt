package com.elredex.core.network.mediabrowser

import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.fetchJson
import com.elredex.core.network.json.double
import com.elredex.core.network.json.int
import com.elredex.core.network.json.long
import com.elredex.core.network.json.obj
import com.elredex.core.network.json.objects
import com.elredex.core.network.json.str
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Jellyfin/Emby ("MediaBrowser") API: user login, a user's movies and series, a series'
 * episodes, and stream and image URLs. Calls throw on network errors and [HttpStatusException]
 * on an HTTP error (401 for wrong credentials or an expired token).
 */
class MediaBrowserClient(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /** Logs [username] in with [password] (`/Users/AuthenticateByName`). */
    suspend fun authenticate(serverUrl: String, username: String, password: String): MediaBrowserSession {
        val body = buildJsonObject { put("Username", username); put("Pw", password) }.toString()
        val request = Request.Builder().url(url(serverUrl, "Users/AuthenticateByName"))
            .header("X-Emby-Authorization", AUTHORIZATION).header("Accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = okHttp.fetchJson(request, json, ioDispatcher) as? JsonObject ?: throw HttpStatusException(502, "no answer")
        return MediaBrowserSession(
            serverUrl = serverUrl,
            accessToken = answer.str("AccessToken") ?: throw HttpStatusException(401, "no AccessToken"),
            userId = answer.obj("User")?.str("Id") ?: throw HttpStatusException(401, "no user id"),
        )
    }

    /** Every item of [type] ("Movie" or "Series") the user can see, over all libraries. */
    suspend fun items(session: MediaBrowserSession, type: String): List<MediaBrowserItem> =
        list(session, "Users/${session.userId}/Items", "Recursive" to "true", "IncludeItemTypes" to type)

    /** Every episode of the series [seriesId]. */
    suspend fun episodes(session: MediaBrowserSession, seriesId: String): List<MediaBrowserItem> =
        list(session, "Shows/$seriesId/Episodes", "UserId" to session.userId)

    /** The direct (static) stream of [itemId], keeping [container] as the extension; token in the query. */
    fun streamUrl(session: MediaBrowserSession, itemId: String, container: String?): String =
        url(session.serverUrl, "Videos/$itemId/stream" + (container?.let { ".${it.substringBefore(',')}" } ?: ""))
            .newBuilder().addQueryParameter("static", "true").addQueryParameter("api_key", session.accessToken)
            .build().toString()

    /** The primary image of [itemId], token in the query. */
    fun imageUrl(session: MediaBrowserSession, itemId: String): String =
        url(session.serverUrl, "Items/$itemId/Images/Primary").newBuilder()
            .addQueryParameter("api_key", session.accessToken).build().toString()

    private suspend fun list(session: MediaBrowserSession, path: String, vararg params: Pair<String, String>): List<MediaBrowserItem> {
        val url = url(session.serverUrl, path).newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
            addQueryParameter("Fields", "Overview,Genres,ProductionYear,MediaSources")
        }.build()
        val request = Request.Builder().url(url).header("X-Emby-Token", session.accessToken)
            .header("Accept", "application/json").build()
        val answer = okHttp.fetchJson(request, json, ioDispatcher)
        val items = (answer as? JsonObject)?.objects("Items") ?: (answer as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        return items.mapNotNull { i ->
            MediaBrowserItem(
                id = i.str("Id") ?: return@mapNotNull null,
                type = i.str("Type") ?: "",
                name = i.str("Name") ?: return@mapNotNull null,
                year = i.int("ProductionYear"),
                overview = i.str("Overview"),
                genres = (i["Genres"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
                rating = i.double("CommunityRating"),
                // RunTimeTicks are 100 ns units.
                durationSec = i.long("RunTimeTicks")?.div(10_000_000)?.toInt(),
                container = i.str("Container") ?: i.objects("MediaSources").firstOrNull()?.str("Container"),
                season = i.int("ParentIndexNumber"),
                episode = i.int("IndexNumber"),
            )
        }
    }

    private fun url(serverUrl: String, path: String): HttpUrl = (serverUrl.trim().trimEnd('/') + "/" + path).toHttpUrl()

    private companion object {
        /** Identifies the app to the server; the device id stays the same for this OS user. */
        val AUTHORIZATION = "MediaBrowser Client=\"ElreDex\", Device=\"Desktop\", DeviceId=\"" +
            UUID.nameUUIDFromBytes(("elredex:" + System.getProperty("user.name")).toByteArray()) + "\", Version=\"1.0\""
    }
}
