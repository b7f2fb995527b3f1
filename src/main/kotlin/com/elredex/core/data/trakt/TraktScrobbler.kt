package com.elredex.core.data.trakt

import com.elredex.core.common.time.Clock
import com.elredex.core.database.VodDao
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.PlaybackAction
import com.elredex.core.model.PlaybackEvent
import com.elredex.core.model.ProgressType
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.network.trakt.TraktScrobbleTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports playback of movies and episodes to Trakt when it is connected, matched by title and
 * year (an episode by its series plus season and number). Without a token, client or item nothing is sent.
 */
class TraktScrobbler(
    private val secureStorage: SecureStorage,
    private val client: TraktClient,
    private val vodDao: VodDao,
    @Suppress("unused") private val clock: Clock,
) {
    suspend fun onPlaybackEvent(event: PlaybackEvent) {
        val token = secureStorage.traktAccessToken() ?: return
        val (clientId, _) = secureStorage.traktClient() ?: return
        val target = withContext(Dispatchers.IO) { target(event) } ?: return
        val action = when (event.action) {
            PlaybackAction.STOP -> "stop"
        }
        client.scrobble(action, target, event.percent, clientId, token)
    }

    private fun target(event: PlaybackEvent): TraktScrobbleTarget? = when (event.type) {
        ProgressType.MOVIE -> vodDao.getItem(event.itemId)?.let { TraktScrobbleTarget(it.title, it.year) }
        ProgressType.EPISODE -> vodDao.getEpisode(event.itemId)?.let { e ->
            vodDao.getItem(e.seriesId)?.let { TraktScrobbleTarget(it.title, it.year, season = e.season, episode = e.episode) }
        }
    }
}
