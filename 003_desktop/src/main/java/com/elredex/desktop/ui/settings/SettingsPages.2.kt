package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import coil3.compose.LocalPlatformContext
import com.elredex.desktop.ui.stClearEpgSummary
import com.elredex.desktop.ui.stClearImageCacheSummary
import com.elredex.desktop.ui.stCredentialsClearHint
import com.elredex.desktop.ui.stExpertHint
import com.elredex.desktop.ui.stExpertModeSummary
import com.elredex.desktop.ui.stOfflineDownloadsSummary
import com.elredex.desktop.ui.stOpenSubtitlesHint
import com.elredex.desktop.ui.stSubtitleOutlineSummary
import com.elredex.desktop.ui.stTraktSetupHint
import java.io.File

@Composable
fun SubtitlesPage(e: SettingsEnv) {
    val t = e.texts
    // Example: a backgroundColor of 0x80000000 shifts down to 0x80 = 128, which is nonzero and
    // below 240, so bgClass is 1.
    val style = e.player.subtitleStyle
    // Background opacity class from the alpha byte: 0 = none, 2 = opaque, 1 = translucent
    val bgClass = when {
        ((style.backgroundColor ushr 24)) == 0L -> 0
        ((style.backgroundColor ushr 24)) >= 240L -> 2
        else -> 1
    }
    SettingsGroup(
        items = listOf(
            { subtitlesItem0(t, e) },
            { subtitlesItem1(t, e) },
            { subtitlesItem2(t, style, e) },
            { subtitlesItem3(t, bgClass, e) },
            { subtitlesItem4(t, style, e) },
        )
    )
    InfoText(t.stSubtitleOutlineSummary)
}

// region Advanced

@Composable
fun AdvancedPage(e: SettingsEnv) {
    val t = e.texts
    SettingsGroup(
        items = listOf(
            { advancedItem0(t, e) },
        )
    )
    InfoText(t.stExpertModeSummary)
    // Read on every composition, so turning expert mode on or off shows or hides these items at
    // once.
    if (e.prefs.expertMode) {
        InfoText(t.stExpertHint)
        SettingsGroup(
            items = listOf(
                { advancedItem2(t, e) },
                { advancedItem3(t, e) },
            )
        )
    }
}

// endregion

// region Services

@Composable
fun ServicesPage(e: SettingsEnv) {
    val t = e.texts
    val secure = e.graph.secureStorage
    // Until each flow emits, the key reads as null and both Trakt flags as false, so the first
    // frame shows the unset state.
    val osKey = secure.openSubtitlesApiKey.collectAsState(initial = null)
    val traktConfigured = secure.traktConfigured.collectAsState(initial = false)
    val traktConnected = secure.traktConnected.collectAsState(initial = false)

    // These hold typed input across recompositions only; they start empty and are not filled from
    // the stored key or secret.
    val apiKey = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    val clientSecret = remember { mutableStateOf("") }

    SettingsGroup(
        "OpenSubtitles",
        "${t.stOpenSubtitlesHint} ${t.stCredentialsClearHint}",
        listOf(
            { serviceItem18(t, e, secure, osKey, apiKey, user, pass) },
        )
    )

    SettingsGroup(
        "Trakt",
        "${t.stTraktSetupHint} ${t.stCredentialsClearHint}",
        listOf(
            { serviceItem19(t, e, secure, traktConnected, traktConfigured, clientId, clientSecret) },
        )
    )
}

// endregion

// region Storage

@Composable
fun StoragePage(e: SettingsEnv, dataDir: File) {
    val t = e.texts
    val platform = LocalPlatformContext.current
    // Only builds the path; the File constructor does not create the directory.
    val downloads = File(dataDir, "downloads")

    SettingsGroup(
        items = listOf(
            { storageItem0(t, downloads) },
            { storageItem1(t, platform, e) },
            { storageItem2(t, e) },
        )
    )
    InfoText("${t.stOfflineDownloadsSummary} · ${t.stClearImageCacheSummary} · ${t.stClearEpgSummary}")

    SettingsCard {
        storageItem3(e, t)
    }
}

// endregion
