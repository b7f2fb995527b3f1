/*
 * Writes the three current OpenSubtitles field values to secure storage, then shows either the
 * removed or the saved message.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.datastore.SecureStorage
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stMsgOpenSubtitlesRemoved
import com.elredex.desktop.ui.stMsgOpenSubtitlesSaved

internal suspend fun saveOpenSubtitles(
    secure: SecureStorage,
    e: SettingsEnv,
    blank: Boolean,
    t: Texts,
    apiKey: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
) {
    secure.setOpenSubtitles(apiKey.value, user.value, pass.value)
    // The caller decides blank; the stored values are never checked here.
    e.message(if (blank) t.stMsgOpenSubtitlesRemoved else t.stMsgOpenSubtitlesSaved)
}
