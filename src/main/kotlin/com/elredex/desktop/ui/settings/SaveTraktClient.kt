/*
 * Stores the Trakt client ID and secret from form state in secure storage, then confirms with the
 * saved message.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.datastore.SecureStorage
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stMsgTraktClientSaved

internal suspend fun saveTraktClient(
    secure: SecureStorage,
    e: SettingsEnv,
    t: Texts,
    clientId: MutableState<String>,
    clientSecret: MutableState<String>,
) {
    // Values are read at call time, so later edits need another save.
    secure.setTraktClient(clientId.value, clientSecret.value)
    e.message(t.stMsgTraktClientSaved)
}
