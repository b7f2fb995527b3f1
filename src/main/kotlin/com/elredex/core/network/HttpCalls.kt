package com.elredex.core.network

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs [request] on [io] and returns the body text; a non-2xx answer throws [HttpStatusException].
 * The blocking call is interrupted when the coroutine is cancelled.
 */
internal suspend fun OkHttpClient.fetchText(request: Request, io: CoroutineDispatcher): String =
    runInterruptible(io) {
        newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            response.body.string()
        }
    }

/** Like [fetchText], parsed as a JSON tree with [json]. */
internal suspend fun OkHttpClient.fetchJson(request: Request, json: Json, io: CoroutineDispatcher): JsonElement =
    json.parseToJsonElement(fetchText(request, io))
