package com.elredex.core.network.trakt

import com.elredex.core.common.time.Clock
import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.json.int
import com.elredex.core.network.json.long
import com.elredex.core.network.json.str
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Trakt API (v2) under [baseUrl] for the user's own Trakt app (client id and secret come
 * with each call): device login, token refresh and scrobbling. Token expiry is stamped with
 * [clock]. Calls throw on network errors and [HttpStatusException] on an unexpected status.
 */
class TraktClient(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    baseUrl: String,
) {
    private val base = baseUrl.trim().trimEnd('/') + "/"

    /** Starts a device login (`oauth/device/code`). */
    suspend fun deviceCode(clientId: String): TraktDeviceCode {
        val (code, answer) = post("oauth/device/code", clientId, null) { put("client_id", clientId) }
        if (code !in 200..299 || answer == null) throw HttpStatusException(code)
        return TraktDeviceCode(
            deviceCode = answer.str("device_code") ?: throw HttpStatusException(code, "no device_code"),
            userCode = answer.str("user_code") ?: throw HttpStatusException(code, "no user_code"),
            verificationUrl = answer.str("verification_url") ?: "https://trakt.tv/activate",
            expiresInSec = answer.int("expires_in") ?: 600,
            intervalSec = answer.int("interval") ?: 5,
        )
    }

    /** Polls a device login once (`oauth/device/token`); see [TraktDevicePoll] for the outcomes. */
    suspend fun pollDeviceToken(deviceCode: String, clientId: String, clientSecret: String): TraktDevicePoll {
        val (code, answer) = post("oauth/device/token", clientId, null) {
            put("code", deviceCode); put("client_id", clientId); put("client_secret", clientSecret)
        }
        return when (code) {
            200 -> TraktDevicePoll.Authorized(token(code, answer))
            400 -> TraktDevicePoll.Pending
            429 -> TraktDevicePoll.SlowDown
            404, 409, 410, 418 -> TraktDevicePoll.Failed(code)
            else -> throw HttpStatusException(code)
        }
    }

    /** Trades [refreshToken] for a new token pair (`oauth/token`, grant `refresh_token`). */
    suspend fun refreshToken(refreshToken: String, clientId: String, clientSecret: String): TraktToken {
        val (code, answer) = post("oauth/token", clientId, null) {
            put("refresh_token", refreshToken); put("client_id", clientId); put("client_secret", clientSecret)
            put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"); put("grant_type", "refresh_token")
        }
        if (code !in 200..299) throw HttpStatusException(code)
        return token(code, answer)
    }

    /**
     * Reports [action] ("start", "pause" or "stop") of [target] at [progress] percent
     * (`scrobble/{action}`). A 409 (the same stop was just reported) counts as done.
     */
    suspend fun scrobble(action: String, target: TraktScrobbleTarget, progress: Double, clientId: String, accessToken: String) {
        require(action in setOf("start", "pause", "stop")) { "unknown scrobble action $action" }
        val (code, _) = post("scrobble/$action", clientId, accessToken) {
            fun JsonObjectBuilder.ids() = putJsonObject("ids") {
                target.imdbId?.let { put("imdb", it) }
                target.tmdbId?.let { put("tmdb", it) }
            }
            if (target.season != null && target.episode != null) {
                putJsonObject("show") { put("title", target.title); target.year?.let { put("year", it) }; ids() }
                putJsonObject("episode") { put("season", target.season); put("number", target.episode) }
            } else {
                putJsonObject("movie") { put("title", target.title); target.year?.let { put("year", it) }; ids() }
            }
            put("progress", progress.coerceIn(0.0, 100.0))
        }
        if (code !in 200..299 && code != 409) throw HttpStatusException(code)
    }

    private fun token(code: Int, answer: JsonObject?): TraktToken = TraktToken(
        accessToken = answer?.str("access_token") ?: throw HttpStatusException(code, "no access_token"),
        refreshToken = answer.str("refresh_token") ?: throw HttpStatusException(code, "no refresh_token"),
        expiresAtMs = clock.nowMs() + (answer.long("expires_in") ?: 0L) * 1000,
    )

    /** POSTs the JSON [body] to [path] with the API headers; returns the status and the JSON answer, if any. */
    private suspend fun post(
        path: String, clientId: String, accessToken: String?, body: JsonObjectBuilder.() -> Unit,
    ): Pair<Int, JsonObject?> {
        val request = Request.Builder().url((base + path).toHttpUrl())
            .header("trakt-api-version", "2").header("trakt-api-key", clientId)
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
            .post(buildJsonObject(body).toString().toRequestBody("application/json".toMediaType()))
            .build()
        val (code, text) = runInterruptible(ioDispatcher) {
            okHttp.newCall(request).execute().use { it.code to it.body.string() }
        }
        return code to runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    }
}
