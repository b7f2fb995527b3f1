package com.elredex.core.network.xtream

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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Xtream Codes panel API (`player_api.php`): login, categories and lists of live channels,
 * movies and series, a series' episodes, the XMLTV guide URL and the stream URLs. Calls throw
 * on network errors, [HttpStatusException] on an HTTP error and on a refused login (401).
 */
class XtreamClient(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /** Logs in; throws [HttpStatusException] 401 when the panel refuses the account. */
    suspend fun authenticate(login: XtreamLogin): XtreamAccount {
        val info = (api(login) as? JsonObject)?.obj("user_info") ?: throw HttpStatusException(401, "no user_info")
        val account = XtreamAccount(
            authenticated = info.int("auth") == 1,
            status = info.str("status"),
            expiresAtMs = info.long("exp_date")?.takeIf { it > 0 }?.times(1000),
            maxConnections = info.int("max_connections"),
        )
        if (!account.authenticated) throw HttpStatusException(401, "login refused")
        return account
    }

    /** Live channel categories. */
    suspend fun liveCategories(login: XtreamLogin): List<XtreamCategory> = categories(login, "get_live_categories")

    /** Movie categories. */
    suspend fun vodCategories(login: XtreamLogin): List<XtreamCategory> = categories(login, "get_vod_categories")

    /** Series categories. */
    suspend fun seriesCategories(login: XtreamLogin): List<XtreamCategory> = categories(login, "get_series_categories")

    /** Every live channel. */
    suspend fun liveStreams(login: XtreamLogin): List<XtreamStream> = streams(login, "get_live_streams")

    /** Every movie. */
    suspend fun vodStreams(login: XtreamLogin): List<XtreamStream> = streams(login, "get_vod_streams")

    /** Every series (without episodes). */
    suspend fun series(login: XtreamLogin): List<XtreamSeries> = api(login, "get_series").objects().mapNotNull { s ->
        XtreamSeries(
            seriesId = s.long("series_id") ?: return@mapNotNull null,
            name = s.str("name") ?: return@mapNotNull null,
            coverUrl = s.str("cover"),
            categoryId = s.str("category_id"),
            plot = s.str("plot"),
            genre = s.str("genre"),
            rating = s.double("rating"),
            year = (s.str("releaseDate") ?: s.str("release_date") ?: s.str("year"))?.take(4)?.toIntOrNull(),
        )
    }

    /** The episodes of [seriesId] over all seasons (`get_series_info`), in season and episode order. */
    suspend fun seriesEpisodes(login: XtreamLogin, seriesId: Long): List<XtreamEpisode> {
        val info = api(login, "get_series_info", "series_id" to seriesId.toString()) as? JsonObject ?: return emptyList()
        // "episodes" is an object keyed by season number, or on some panels a list of lists.
        val seasons = when (val e = info["episodes"]) {
            is JsonObject -> e.values.toList()
            is JsonArray -> e.toList()
            else -> emptyList()
        }
        return seasons.flatMap { it.objects() }.mapNotNull { ep ->
            XtreamEpisode(
                id = ep.str("id") ?: return@mapNotNull null,
                season = ep.int("season") ?: 1,
                episode = ep.int("episode_num") ?: 0,
                title = ep.str("title") ?: "",
                plot = ep.obj("info")?.str("plot"),
                containerExtension = ep.str("container_extension") ?: "mp4",
            )
        }.sortedWith(compareBy({ it.season }, { it.episode }))
    }

    /** The panel's XMLTV guide for the account. */
    fun epgUrl(login: XtreamLogin): String =
        "${login.base}/xmltv.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", login.username).addQueryParameter("password", login.password)
            .build().toString()

    /** A live channel's stream, `/live/u/p/id.ext` ([extension] "ts" or "m3u8"). */
    fun liveUrl(login: XtreamLogin, streamId: Long, extension: String = "ts"): String = streamUrl(login, "live", streamId.toString(), extension)

    /** A movie's file, `/movie/u/p/id.ext`. */
    fun movieUrl(login: XtreamLogin, streamId: Long, extension: String): String = streamUrl(login, "movie", streamId.toString(), extension)

    /** An episode's file, `/series/u/p/id.ext`. */
    fun episodeUrl(login: XtreamLogin, episodeId: String, extension: String): String = streamUrl(login, "series", episodeId, extension)

    private fun streamUrl(login: XtreamLogin, kind: String, id: String, extension: String): String =
        login.base.toHttpUrl().newBuilder()
            .addPathSegment(kind).addPathSegment(login.username).addPathSegment(login.password)
            .addPathSegment("$id.${extension.trimStart('.')}")
            .build().toString()

    private suspend fun categories(login: XtreamLogin, action: String): List<XtreamCategory> =
        api(login, action).objects().mapNotNull { c ->
            XtreamCategory(c.str("category_id") ?: return@mapNotNull null, c.str("category_name") ?: "")
        }

    private suspend fun streams(login: XtreamLogin, action: String): List<XtreamStream> =
        api(login, action).objects().mapNotNull { s ->
            XtreamStream(
                streamId = s.long("stream_id") ?: return@mapNotNull null,
                name = s.str("name") ?: return@mapNotNull null,
                iconUrl = s.str("stream_icon"),
                categoryId = s.str("category_id"),
                number = s.int("num"),
                epgChannelId = s.str("epg_channel_id"),
                archiveDays = s.int("tv_archive_duration")?.takeIf { s.int("tv_archive") == 1 },
                containerExtension = s.str("container_extension"),
                rating = s.double("rating"),
                addedAtMs = s.long("added")?.times(1000),
            )
        }

    /** `player_api.php` with the account and, when given, the action and its parameters. */
    private suspend fun api(login: XtreamLogin, action: String? = null, vararg params: Pair<String, String>): JsonElement {
        val url = "${login.base}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", login.username).addQueryParameter("password", login.password)
            .apply {
                action?.let { addQueryParameter("action", it) }
                params.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
        val request = Request.Builder().url(url).apply { login.userAgent?.let { header("User-Agent", it) } }.build()
        return okHttp.fetchJson(request, json, ioDispatcher)
    }
}
