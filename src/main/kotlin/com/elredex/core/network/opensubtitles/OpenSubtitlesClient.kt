package com.elredex.core.network.opensubtitles

import com.elredex.core.common.AppResult
import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.json.bool
import com.elredex.core.network.json.int
import com.elredex.core.network.json.long
import com.elredex.core.network.json.obj
import com.elredex.core.network.json.objects
import com.elredex.core.network.json.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The OpenSubtitles REST API (v1) under [baseUrl]: search, user login and download links. Every
 * call sends the user's API key and the app's User-Agent; failures come back as [AppResult.Error]
 * with the API's message where it gives one.
 */
class OpenSubtitlesClient(
    private val http: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineDispatcher,
    baseUrl: String,
) {
    private val base: HttpUrl = (baseUrl.trimEnd('/') + "/").toHttpUrl()

    /**
     * Subtitles for [query], filtered to [languageCodes] when any are given; one result per file.
     * Without an [apiKey] nothing is sent and an error is returned. No hits is an empty success.
     */
    suspend fun search(apiKey: String?, query: String, languageCodes: List<String>): AppResult<List<SubtitleResult>> {
        if (apiKey.isNullOrBlank()) return AppResult.Error("API key missing")
        val url = base.resolve("subtitles")!!.newBuilder().addQueryParameter("query", query).apply {
            val languages = languageCodes.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct().sorted()
            if (languages.isNotEmpty()) addQueryParameter("languages", languages.joinToString(","))
        }.build()
        return call(Request.Builder().url(url).get(), apiKey, null) { answer ->
            answer.objects("data").flatMap { item ->
                val a = item.obj("attributes") ?: return@flatMap emptyList()
                a.objects("files").mapNotNull { f ->
                    SubtitleResult(
                        fileId = f.long("file_id") ?: return@mapNotNull null,
                        fileName = f.str("file_name"),
                        language = a.str("language") ?: "",
                        release = a.str("release") ?: "",
                        downloadCount = a.int("download_count") ?: 0,
                        hearingImpaired = a.bool("hearing_impaired") ?: false,
                    )
                }
            }
        }
    }

    /** Logs the user in and returns the bearer token that raises the download quota. */
    suspend fun login(apiKey: String, username: String, password: String): AppResult<String> {
        val body = buildJsonObject { put("username", username); put("password", password) }
        return call(Request.Builder().url(base.resolve("login")!!).post(body.toString().toRequestBody(JSON)), apiKey, null) {
            it.str("token") ?: error(it.str("message") ?: "no token")
        }
    }

    /**
     * A download link for [fileId]; [token] (from [login]) is sent when present. A used-up quota
     * comes back as an error with the API's message.
     */
    suspend fun download(apiKey: String, fileId: Long, token: String?): AppResult<SubtitleDownload> {
        val body = buildJsonObject { put("file_id", fileId) }
        return call(Request.Builder().url(base.resolve("download")!!).post(body.toString().toRequestBody(JSON)), apiKey, token) {
            SubtitleDownload(it.str("link") ?: error(it.str("message") ?: "no download link"), it.str("file_name"))
        }
    }

    /** Sends [request] with the API headers and maps the JSON answer with [read]. */
    private suspend fun <T> call(
        request: Request.Builder, apiKey: String, token: String?, read: (JsonObject) -> T,
    ): AppResult<T> = try {
        request.header("Api-Key", apiKey).header("User-Agent", USER_AGENT).header("Accept", "application/json")
        if (token != null) request.header("Authorization", "Bearer $token")
        val (code, text) = runInterruptible(ioDispatcher) {
            http.newCall(request.build()).execute().use { it.code to it.body.string() }
        }
        val answer = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (code !in 200..299) {
            AppResult.Error(answer?.str("message") ?: HttpStatusException(code).message!!)
        } else {
            AppResult.Success(read(answer ?: error("unreadable answer")))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppResult.Error(e.message ?: e::class.java.simpleName)
    }

    private companion object {
        const val USER_AGENT = "ElreDex v1.0"
        val JSON = "application/json".toMediaType()
    }
}
