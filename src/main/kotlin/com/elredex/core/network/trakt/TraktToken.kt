package com.elredex.core.network.trakt

/** An access token, the token that renews it, and when it runs out (epoch ms by the client's clock). */
data class TraktToken(val accessToken: String, val refreshToken: String, val expiresAtMs: Long) {
    override fun toString(): String = "TraktToken(***, ***, $expiresAtMs)"
}
