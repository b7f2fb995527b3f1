package com.elredex.core.network.stremio

import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.fetchJson
import com.elredex.core.network.json.double
import com.elredex.core.network.json.int
import com.elredex.core.network.json.obj
import com.elredex.core.network.json.objects
import com.elredex.core.network.json.str
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Stremio add-on protocol, addressed by the add-on's manifest URL (`stremio://` counts as
 * `https://`): manifest, catalogs, meta with a series' videos, and streams. Only streams with an
 * http(s) `url` are returned. Calls throw on network errors and [HttpStatusException] on an HTTP error.
 */
class StremioClient(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /** The add-on's manifest. */
    suspend fun manifest(manifestUrl: String): StremioManifest {
        val m = get(manifestUrl, "manifest.json")
        return StremioManifest(
            id = m.str("id") ?: "",
            name = m.str("name") ?: "",
            catalogs = m.objects("catalogs").mapNotNull { c ->
                StremioCatalog(c.str("type") ?: return@mapNotNull null, c.str("id") ?: return@mapNotNull null, c.str("name") ?: "")
            },
            // A resource is a name or an object with a "name".
            resources = (m["resources"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content ?: (it as? JsonObject)?.str("name")
            }.orEmpty(),
        )
    }

    /** One page of [catalog], starting at item [skip]; an empty list ends the paging. */
    suspend fun catalog(manifestUrl: String, catalog: StremioCatalog, skip: Int = 0): List<StremioMeta> {
        val extra = if (skip > 0) "/skip=$skip" else ""
        return get(manifestUrl, "catalog/${catalog.type}/${segment(catalog.id)}$extra.json").objects("metas").mapNotNull(::meta)
    }

    /** The full meta of [id]; for a series, [StremioMeta.videos] lists its episodes. Null when unknown. */
    suspend fun meta(manifestUrl: String, type: String, id: String): StremioMeta? =
        get(manifestUrl, "meta/$type/${segment(id)}.json").obj("meta")?.let(::meta)

    /** The http(s) streams for [id] (a movie id, or an episode's video id). */
    suspend fun streams(manifestUrl: String, type: String, id: String): List<StremioStream> =
        get(manifestUrl, "stream/$type/${segment(id)}.json").objects("streams").mapNotNull { s ->
            val url = s.str("url")?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: return@mapNotNull null
            val headers = s.obj("behaviorHints")?.obj("proxyHeaders")?.obj("request")
            StremioStream(
                url = url,
                title = s.str("title") ?: s.str("name"),
                userAgent = headers?.str("User-Agent") ?: headers?.str("user-agent"),
                referrer = headers?.str("Referer") ?: headers?.str("referer"),
            )
        }

    private fun meta(m: JsonObject): StremioMeta? = StremioMeta(
        id = m.str("id") ?: return null,
        type = m.str("type") ?: "",
        name = m.str("name") ?: return null,
        posterUrl = m.str("poster"),
        description = m.str("description"),
        year = (m.str("releaseInfo") ?: m.str("year"))?.take(4)?.toIntOrNull(),
        genres = (m["genres"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
        rating = m.double("imdbRating"),
        videos = m.objects("videos").mapNotNull { v ->
            StremioVideo(
                id = v.str("id") ?: return@mapNotNull null,
                title = v.str("title") ?: v.str("name") ?: "",
                season = v.int("season"),
                episode = v.int("episode") ?: v.int("number"),
                overview = v.str("overview"),
            )
        },
    )

    /** Ids such as "tt123:1:2" go into one path segment; "/" and the like are escaped. */
    private fun segment(id: String): String = URLEncoder.encode(id, Charsets.UTF_8).replace("+", "%20").replace("%3A", ":")

    /** GET [path] relative to the add-on's base (the manifest URL without `manifest.json`). */
    private suspend fun get(manifestUrl: String, path: String): JsonObject {
        val base = manifestUrl.trim().replaceFirst(Regex("^stremio://", RegexOption.IGNORE_CASE), "https://")
            .removeSuffix("/").removeSuffix("manifest.json").trimEnd('/')
        val request = Request.Builder().url("$base/$path".toHttpUrl()).header("Accept", "application/json").build()
        return okHttp.fetchJson(request, json, ioDispatcher) as? JsonObject ?: throw HttpStatusException(502, "not a JSON object")
    }
}
