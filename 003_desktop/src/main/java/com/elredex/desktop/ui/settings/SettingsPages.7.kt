/*
 * Builds two settings areas for a Compose desktop UI: the Trakt service page and two storage
 * action rows. ServicesPage reads stored settings once to choose a status text. It keeps the typed
 * client id and secret in local state and passes them to saveTraktCredentials on the environment's
 * coroutine scope when Save is clicked. The storage rows open the downloads folder through
 * java.awt.Desktop and clear Coil's singleton image caches, reporting the result through the
 * environment's message callback.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import coil3.PlatformContext
import coil3.SingletonImageLoader
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stClearImageCache
import com.elredex.desktop.ui.stDownloadsFolder
import com.elredex.desktop.ui.stMsgImageCacheCleared
import com.elredex.desktop.ui.stOfflineDownloads
import com.elredex.desktop.ui.stTraktClientId
import com.elredex.desktop.ui.stTraktClientSecret
import com.elredex.desktop.ui.stTraktConfigured
import com.elredex.desktop.ui.stTraktConnected
import com.elredex.desktop.ui.stTraktMissing
import com.elredex.desktop.ui.stTraktSaveClient
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.launch

/* ============================ SERVICIOS ============================ */

@Composable
fun ServicesPage(e: SettingsEnv) {
    val t = e.texts
    val secure = e.secure
    // Starts as false and is set once the repository call returns. It has no keys, so it runs once
    // each time the page enters composition. Both the id and the secret must be non-blank, so a
    // stored id alone still shows the missing text.
    val traktConfigured by produceState(false) {
        val s = e.container.settingsRepository.getSettings()
        value = !s.traktClientId.isNullOrBlank() && !s.traktClientSecret.isNullOrBlank()
    }
    // Checks only for a stored access token, independently of whether the client credentials are
    // configured.
    val traktConnected by produceState(false) {
        value = !e.container.settingsRepository.getSettings().traktAccessToken.isNullOrBlank()
    }
    var clientId by remember { mutableStateOf("") }
    var clientSecret by remember { mutableStateOf("") }
    PageScaffold(e.back) {
        Column(
            Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        ) {
            Text(
                when {
                    traktConnected -> t.stTraktConnected
                    traktConfigured -> t.stTraktConfigured
                    else -> t.stTraktMissing
                },
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TraktLogin(e, traktConfigured, traktConnected)
            GlassTextField(
                clientId, { clientId = it },
                Modifier.fillMaxWidth(), t.stTraktClientId,
            )
            GlassTextField(
                clientSecret, { clientSecret = it },
                Modifier.fillMaxWidth(), t.stTraktClientSecret,
                isPassword = true,
            )
            GlassButton(
                onClick = {
                    val id = clientId
                    val secret = clientSecret
                    e.scope.launch { saveTraktCredentials(secure, e, t, id, secret) }
                    clientId = ""
                    clientSecret = ""
                },
            ) { Text(t.stTraktSaveClient) }
        }
    }
}

/* ============================ ALMACENAMIENTO ============================ */

@Composable
fun openDownloadsRow(t: Texts, downloads: File) {
    GlassNavRow(
        icon = C0reIcons.Download, headline = t.stOfflineDownloads,
        subtitle = t.stDownloadsFolder,
        onClick = {
            downloads.mkdirs()
            runCatching { Desktop.getDesktop().open(downloads) }
        },
    )
}

@Composable
fun clearImageCacheRow(t: Texts, platform: PlatformContext, e: SettingsEnv) {
    GlassNavRow(
        icon = C0reIcons.Delete, headline = t.stClearImageCache,
        onClick = {
            val loader = SingletonImageLoader.get(platform)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            e.message(t.stMsgImageCacheCleared)
        },
    )
}
