/*
 * Renders two desktop settings pieces: a Trakt services panel and a row that opens the offline
 * downloads folder. The panel reads its connection flags and both credential fields from state
 * objects passed in by the caller, and writes typed text back into the credential states. Its save
 * button starts the credential save in the scope of the SettingsEnv passed in, then empties both
 * fields.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.elredex.core.datastore.SecureStorage
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stDownloadsFolder
import com.elredex.desktop.ui.stOfflineDownloads
import com.elredex.desktop.ui.stTraktClientId
import com.elredex.desktop.ui.stTraktClientSecret
import com.elredex.desktop.ui.stTraktConfigured
import com.elredex.desktop.ui.stTraktConnected
import com.elredex.desktop.ui.stTraktMissing
import com.elredex.desktop.ui.stTraktSaveClient

import java.io.File

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

@Composable
private fun servicesContent(
    t: Texts,
    e: SettingsEnv,
    secure: SecureStorage,
    traktConnectedState: State<Boolean>,
    traktConfiguredState: State<Boolean>,
    clientIdState: MutableState<String>,
    clientSecretState: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        Text(
            text = when {
                // Connected is checked before configured, so when both flags are true the
                // connected text wins; the missing text shows only when neither holds.
                traktConnected(traktConnectedState) -> t.stTraktConnected
                traktConfigured(traktConfiguredState) -> t.stTraktConfigured
                else -> t.stTraktMissing
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TraktLogin(
            env = e,
            configured = traktConfigured(traktConfiguredState),
            connected = traktConnected(traktConnectedState),
        )
        GlassTextField(
            value = clientId(clientIdState),
            onValueChange = remember { { it: String -> setClientId(clientIdState, it) } },
            label = t.stTraktClientId,
            modifier = Modifier.fillMaxWidth(),
        )
        GlassTextField(
            value = clientSecret(clientSecretState),
            onValueChange = remember { { it: String -> setClientSecret(clientSecretState, it) } },
            label = t.stTraktClientSecret,
            isPassword = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The click lambda is rebuilt only when e, secure or t changes.
        GlassButton(
            onClick = remember(e, secure, t) {
                { e.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // CoroutineStart.UNDISPATCHED runs this body on the current thread up to its
                    // first suspension point, so the save call begins before the fields are
                    // cleared below.
                    saveTraktCredentials(secure, e, t, clientIdState, clientSecretState)
                }
                  // This clearing runs right after launch returns, without waiting for the save to
                  // finish.
                  setClientId(clientIdState, ""); setClientSecret(clientSecretState, "")
                }
            },
        ) { Text(t.stTraktSaveClient) }
    }
}

/** Row that opens the downloads directory in the system file manager. */
@Composable
private fun storageOfflineRow(t: Texts, downloads: File) {
    // The open action is rebuilt only when the downloads directory changes.
    val onOpen = remember(downloads) {
        {
            // The directory is created first because Desktop.open rejects a file that does not
            // exist; the boolean result of mkdirs is ignored.
            downloads.mkdirs()
            // runCatching drops any failure, such as a platform without Desktop support or an
            // IOException from open.
            runCatching { java.awt.Desktop.getDesktop().open(downloads) }
            // An explicit Unit makes the lambda return Unit rather than the Result from
            // runCatching.
            Unit
        }
    }
    GlassNavRow(
        title = t.stOfflineDownloads,
        icon = C0reIcons.Download,
        value = t.stDownloadsFolder,
        onClick = onOpen,
    )
}
