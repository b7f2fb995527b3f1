/*
 * Builds four settings pages for subtitles, expert diagnostics, external service credentials and
 * storage, each a composable that takes a SettingsEnv and reads its localized strings from
 * e.texts. Every page lays out SettingsGroup items as a list of composable lambdas, then adds
 * InfoText or cards below. Changes go back through the environment: subtitle edits through
 * e.player.updateSubtitleStyle, preference toggles through boolRow or updatePrefs, credentials
 * through the secure storage on e.graph, and cache or guide clearing through the platform context
 * or e.mainVm. Stored state such as the style, prefs and secure flows is read during composition,
 * so the displayed values follow whatever those sources hold.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import coil3.PlatformContext
import coil3.compose.LocalPlatformContext
import com.elredex.core.model.SubtitleStyle
import com.elredex.desktop.ui.stCredentialsClearHint
import com.elredex.desktop.ui.stClearEpgSummary
import com.elredex.desktop.ui.stClearImageCacheSummary
import com.elredex.desktop.ui.stExpertHint
import com.elredex.desktop.ui.stExpertModeSummary
import com.elredex.desktop.ui.stOfflineDownloadsSummary
import com.elredex.desktop.ui.stOpenSubtitlesHint
import com.elredex.desktop.ui.stSubtitleOutlineSummary
import com.elredex.desktop.ui.stTraktSetupHint
import java.io.File

// ---------------------------------------------------------------------------
// Subtitles
// ---------------------------------------------------------------------------

@Composable
fun SubtitlesPage(e: SettingsEnv) {
    val t = e.texts
    // The style is read once per composition; each picker below shows a field of this snapshot as
    // its current value.
    val style = e.player.subtitleStyle
    // Background mode from the alpha byte: 0 = off, 2 = opaque, 1 = subtle
    val bgMode = when {
        (style.backgroundColor ushr 24) == 0L -> 0
        (style.backgroundColor ushr 24) >= 240L -> 2
        else -> 1
    }
    // Every onPick passes a receiver lambda that copies the current style with one field replaced,
    // so the other subtitle settings are kept.
    SettingsGroup(
        items = listOf(
            {
                pickerRow(
                    title = t.stSubtitlePosition,
                    options = listOf(SubtitlePlacement.Top to "Top", SubtitlePlacement.Bottom to "Bottom"),
                    current = style.placement,
                    onPick = { e.player.updateSubtitleStyle { copy(placement = it) } },
                )
            },
            {
                pickerRow(
                    title = t.stSubtitleTextSize,
                    options = listOf(0.6f to "60%", 0.8f to "80%", 1f to "100%", 1.2f to "120%", 1.5f to "150%"),
                    current = style.textScale,
                    onPick = { e.player.updateSubtitleStyle { copy(textScale = it) } },
                )
            },
            {
                pickerRow(
                    title = t.stSubtitleOutline,
                    options = listOf(0f to t.off, 1f to t.stSubtitleOutlineThin, 2f to t.stSubtitleOutlineMedium, 3f to t.stSubtitleOutlineHeavy),
                    current = style.outlineWidth,
                    onPick = { e.player.updateSubtitleStyle { copy(outlineWidth = it) } },
                )
            },
            {
                // The stored background is a full color Long, but this picker works on the
                // three-way bgMode derived above and turns the choice back into a color only when
                // picked.
                pickerRow(
                    title = t.stSubtitleBackground,
                    options = listOf(0 to t.off, 1 to t.stSubtitleBgSubtle, 2 to t.stSubtitleBgOpaque),
                    current = bgMode,
                    onPick = {
                        val color = when (it) {
                            // The alpha byte here is 0x66, which is 102: it is neither 0 nor at
                            // least 240, so bgMode reads it back as 1 and the picker stays on the
                            // subtle option.
                            1 -> 0x66000000L
                            // The alpha byte here is 0xF0, which is 240 and just meets the opaque
                            // threshold, so this value reads back as mode 2. Any alpha from 1 to
                            // 239 set elsewhere shows as subtle.
                            2 -> 0xF0000000L
                            else -> 0L
                        }
                        e.player.updateSubtitleStyle { copy(backgroundColor = color) }
                    },
                )
            },
            {
                // The reset lambda ignores the current style and returns a fresh SubtitleStyle(),
                // so every field returns to its constructor default at once.
                SettingsItem(
                    title = t.stSubtitleReset,
                    onClick = { e.player.updateSubtitleStyle { SubtitleStyle() } },
                )
            },
        ),
    )
    // The summary sits outside the group, so it shows below all the subtitle rows rather than as
    // one of them.
    InfoText(t.stSubtitleOutlineSummary)
}

// ---------------------------------------------------------------------------
// Advanced (Expert/developer mode gate)
// ---------------------------------------------------------------------------

@Composable
fun AdvancedPage(e: SettingsEnv) {
    val t = e.texts
    // The expert toggle is always shown, so the mode can be switched back on after it has been
    // turned off.
    SettingsGroup(items = listOf(
        { e.boolRow(t.stExpertMode) { it.expertMode } },
    ))
    InfoText(t.stExpertModeSummary)
    // With expert mode off, the page ends after the summary, so the diagnostics rows below are
    // never composed.
    if (!e.prefs.expertMode) return

    InfoText(t.stExpertHint)
    SettingsGroup(items = listOf(
        { e.boolRow("Image Timings Diagnostics") { it.debugImgTimings } },
        {
            // The haptics handle is remembered inside this item's own lambda and passed to
            // updatePrefs together with the "debug_tv" key.
            val haptics = e.rememberHaptics()
            // A click flips debugTvDiagnostics through copy on the current prefs, and the trailing
            // text shows the flag as on or off from the same prefs.
            SettingsItem(
                title = "TV UI Diagnostics",
                onClick = { e.updatePrefs(haptics, "debug_tv") { copy(debugTvDiagnostics = !debugTvDiagnostics) } },
                trailing = if (e.prefs.debugTvDiagnostics) t.on else t.off,
            )
        },
    ))
}

// ---------------------------------------------------------------------------
// Services (OpenSubtitles + Trakt)
// ---------------------------------------------------------------------------

@Composable
fun ServicesPage(e: SettingsEnv) {
    val t = e.texts
    val secure = e.graph.secureStorage

    // These flows start from the given initial values, null and false, until secure storage emits.
    // Until then the Clear and Disconnect buttons stay hidden.
    val osApiKey by secure.openSubtitlesApiKey.collectAsState(null)
    val traktConfigured by secure.traktConfigured.collectAsState(false)
    val traktConnected by secure.traktConnected.collectAsState(false)

    // The input fields always start empty and are never filled from storage, so saved secrets are
    // not shown again. Each one is cleared after Save.
    val apiKey = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    val clientSecret = remember { mutableStateOf("") }

    SettingsGroup(
        title = "OpenSubtitles",
        subtitle = "${t.stOpenSubtitlesHint} ${t.stCredentialsClearHint}",
        items = listOf(
            {
                SettingsCard {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        TvField(apiKey, "API Key", secure = true)
                        Spacer(Modifier.height(8.dp))
                        TvField(username, "Username")
                        Spacer(Modifier.height(8.dp))
                        TvField(password, "Password", secure = true)
                        Spacer(Modifier.height(12.dp))
                        Row {
                            // The username and password are stored as null when blank, through
                            // ifBlank. The API key is passed to setOpenSubtitlesApiKey exactly as
                            // typed.
                            TvButton(
                                "Save",
                                primary = true,
                                onClick = {
                                    secure.setOpenSubtitlesApiKey(apiKey.value)
                                    apiKey.value = ""
                                    secure.openSubtitlesUsername.putString(username.value.ifBlank { null })
                                    username.value = ""
                                    secure.openSubtitlesPassword.putString(password.value.ifBlank { null })
                                    password.value = ""
                                    e.mainVm.showToast("OpenSubtitles credentials saved")
                                },
                            )
                            // Only a stored API key shows Clear. A saved username or password with
                            // no key leaves the button hidden, and Clear removes all three values
                            // together.
                            if (osApiKey != null) {
                                Spacer(Modifier.width(8.dp))
                                TvButton(t.clear, onClick = {
                                    secure.setOpenSubtitlesApiKey(null)
                                    secure.openSubtitlesUsername.putString(null)
                                    secure.openSubtitlesPassword.putString(null)
                                    e.mainVm.showToast(t.stCredentialsCleared)
                                })
                            }
                        }
                    }
                }
            },
        ),
    )

    SettingsGroup(
        title = "Trakt",
        subtitle = "${t.stTraktSetupHint} ${t.stCredentialsClearHint}",
        items = listOf(
            {
                SettingsCard {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        TvField(clientId, "Client ID", secure = true)
                        Spacer(Modifier.height(8.dp))
                        TvField(clientSecret, "Client Secret", secure = true)
                        Spacer(Modifier.height(12.dp))
                        Row {
                            // Saving the client ID and secret does not change the Trakt
                            // connection. A blank field is stored as null, so saving with empty
                            // fields erases the stored value.
                            TvButton(
                                "Save",
                                primary = true,
                                onClick = {
                                    secure.traktClientId.putString(clientId.value.ifBlank { null })
                                    clientId.value = ""
                                    secure.traktClientSecret.putString(clientSecret.value.ifBlank { null })
                                    clientSecret.value = ""
                                    e.mainVm.showToast(t.stTraktClientSaved)
                                },
                            )
                            // Clear and Disconnect depend on separate flags, so either one, both
                            // or neither can appear next to Save.
                            if (traktConfigured) {
                                Spacer(Modifier.width(8.dp))
                                TvButton(t.clear, onClick = {
                                    secure.traktClientId.putString(null)
                                    secure.traktClientSecret.putString(null)
                                    e.mainVm.showToast(t.stCredentialsCleared)
                                })
                            }
                            if (traktConnected) {
                                Spacer(Modifier.width(8.dp))
                                // Disconnect only calls disconnectTrakt. It leaves the client
                                // credentials in place, and those are removed by Clear.
                                TvButton("Disconnect", onClick = { secure.disconnectTrakt() })
                            }
                        }
                    }
                }
            },
        ),
    )
}

// ---------------------------------------------------------------------------
// Storage & cache
// ---------------------------------------------------------------------------

@Composable
fun StoragePage(e: SettingsEnv, dataDir: File) {
    val t = e.texts
    val platformContext: PlatformContext = LocalPlatformContext.current
    // Downloads are expected in a "downloads" folder directly under dataDir, and the path shown
    // below is this folder's absolute path.
    val downloadDir = File(dataDir, "downloads")
    SettingsGroup(
        items = listOf(
            {
                // File equality compares paths, so the key stays the same across recompositions
                // and the size is computed once. Downloads that change while the page is open do
                // not update this figure.
                val downloadBytes = remember(downloadDir) { downloadDir.directoryBytes() }
                SettingsItem(
                    title = t.stOfflineDownloads,
                    subtitle = downloadDir.absolutePath,
                    trailing = downloadBytes.formatBytes(),
                )
            },
            {
                val haptics = e.rememberHaptics()
                // The cache size is read once per context and read again after clearImageCache
                // runs. A null size is shown as "-".
                val imageCacheBytes = remember(platformContext) { mutableStateOf(platformContext.imageCacheBytes()) }
                // The new size is read right after clearImageCache returns and is written into the
                // remembered state, which updates the trailing text.
                SettingsItem(
                    title = t.stClearImageCache,
                    onClick = {
                        haptics.perform(HapticFeedbackType.Confirm)
                        platformContext.clearImageCache()
                        imageCacheBytes.value = platformContext.imageCacheBytes()
                    },
                    trailing = imageCacheBytes.value?.formatBytes() ?: "-",
                )
            },
            {
                // The guide data row gives haptic feedback and hands the clearing to mainVm, and
                // it shows no size.
                val haptics = e.rememberHaptics()
                SettingsItem(
                    title = t.stClearEpg,
                    onClick = {
                        haptics.perform(HapticFeedbackType.Confirm)
                        e.mainVm.clearEpg()
                    },
                )
            },
        ),
    )
    // The three summaries are joined into one line, separated by middle dots, in the same order as
    // the rows above.
    InfoText(t.stOfflineDownloadsSummary + " \u00b7 " + t.stClearImageCacheSummary + " \u00b7 " + t.stClearEpgSummary)

    // The autostart row is placed in its own card below the summary, outside the storage group.
    SettingsCard { AutostartRow(e, t) }
}
