package com.elredex.core.network.json

import kotlinx.serialization.json.Json

/** The JSON settings of every core client. */
object C0reNetworkJson {
    /**
     * Lenient about servers: unknown keys are skipped, quoted numbers and bare strings are read,
     * a null or wrong-typed value falls back to the property's default.
     */
    val default: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }
}
