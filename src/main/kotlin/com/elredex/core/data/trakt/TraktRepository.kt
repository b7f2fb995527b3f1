package com.elredex.core.data.trakt

import com.elredex.core.common.time.Clock
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.network.trakt.TraktDevicePoll
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Connects the user's Trakt account by device login and disconnects it; the token goes to [secureStorage]. */
class TraktRepository(
    private val secureStorage: SecureStorage,
    private val client: TraktClient,
    private val clock: Clock,
) {
    /**
     * A device login: emits [TraktLoginState.AwaitingUser] with the code, polls at the interval
     * Trakt gives until the user acts or the code expires, stores the token and ends with
     * [TraktLoginState.Connected], or with [TraktLoginState.Failed]. Cancelling stops the polling.
     */
    fun login(): Flow<TraktLoginState> = flow {
        val (clientId, clientSecret) = secureStorage.traktClient()
            ?: return@flow emit(TraktLoginState.Failed("Trakt client ID and secret are not set"))
        try {
            val code = client.deviceCode(clientId)
            emit(TraktLoginState.AwaitingUser(code.userCode, code.verificationUrl))
            val deadline = clock.nowMs() + code.expiresInSec * 1000L
            var intervalMs = code.intervalSec * 1000L
            while (clock.nowMs() < deadline) {
                delay(intervalMs)
                when (val poll = client.pollDeviceToken(code.deviceCode, clientId, clientSecret)) {
                    is TraktDevicePoll.Authorized -> {
                        secureStorage.setTraktAccessToken(poll.token.accessToken)
                        return@flow emit(TraktLoginState.Connected)
                    }
                    TraktDevicePoll.Pending -> Unit
                    TraktDevicePoll.SlowDown -> intervalMs += 1000L
                    is TraktDevicePoll.Failed -> return@flow emit(TraktLoginState.Failed(failure(poll.code)))
                }
            }
            emit(TraktLoginState.Failed(failure(410)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(TraktLoginState.Failed("Trakt: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

    /** Forgets the token, so Trakt counts as not connected. */
    suspend fun disconnect() {
        secureStorage.setTraktAccessToken(null)
    }

    private fun failure(code: Int): String = when (code) {
        404 -> "Trakt: invalid code"
        409 -> "Trakt: code already used"
        410 -> "Trakt: code expired"
        418 -> "Trakt: access denied"
        else -> "Trakt: HTTP $code"
    }
}
