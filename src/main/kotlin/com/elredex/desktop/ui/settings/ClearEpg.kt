/*
 * Deletes programme guide rows on the IO dispatcher, then shows the cleared message once the
 * deletion has finished.
 */
package com.elredex.desktop.ui.settings

import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stMsgEpgCleared
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearEpg(e: SettingsEnv, t: Texts) {
    withContext(Dispatchers.IO) {
        // The largest possible cutoff targets every stored end time below it.
        e.graph.database.epgDao().deleteEndedBefore(Long.MAX_VALUE)
    }
    e.message(t.stMsgEpgCleared)
}
