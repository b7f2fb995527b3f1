/*
 * Renders a two-pane settings screen in Compose: a fixed-width, scrolling list of grouped section
 * rows on the left and the page for the selected section on the right. The selected section, a
 * status message and three Playback drill-in flags are held as remembered state. Any change of
 * section resets the message and the flags. Most pages receive a SettingsEnv that carries the
 * graph, texts, the collected preferences, a coroutine scope and a callback that writes the status
 * message shown under the header.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.datastore.UserPreferences
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.component.GlassSection
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.settings.AdvancedPage
import com.elredex.desktop.ui.settings.AboutPage
import com.elredex.desktop.ui.settings.AppearancePage
import com.elredex.desktop.ui.settings.AudioVideoPage
import com.elredex.desktop.ui.settings.CategoriesPage
import com.elredex.desktop.ui.settings.DiagnosticsPage
import com.elredex.desktop.ui.settings.EpgSyncPage
import com.elredex.desktop.ui.settings.ExternalPlayersPage
import com.elredex.desktop.ui.settings.ParentalSection
import com.elredex.desktop.ui.settings.PlaybackPage
import com.elredex.desktop.ui.settings.ProfilesSection
import com.elredex.desktop.ui.settings.ServicesPage
import com.elredex.desktop.ui.settings.SettingsCard
import com.elredex.desktop.ui.settings.SettingsEnv
import com.elredex.desktop.ui.settings.SettingsSection
import com.elredex.desktop.ui.settings.SourcesPage
import com.elredex.desktop.ui.settings.StoragePage
import com.elredex.desktop.ui.settings.SubtitlesPage
import com.elredex.desktop.ui.settings.SectionIcons
import java.io.File

const val PRIVACY_URL = "https://app.example/privacy/"

// Navigation groups; the first one has no header.
private val OVERVIEW_GROUPS: List<OverviewGroup> = listOf(
    OverviewGroup({ null }, listOf(SettingsSection.SOURCES, SettingsSection.CATEGORIES, SettingsSection.EPG_SYNC)),
    OverviewGroup(
        { stGroupGeneral },
        listOf(SettingsSection.APPEARANCE, SettingsSection.PLAYBACK, SettingsSection.SUBTITLES, SettingsSection.ADVANCED),
    ),
    OverviewGroup({ stGroupProfiles }, listOf(SettingsSection.PARENTAL, SettingsSection.PROFILES)),
    OverviewGroup({ stGroupIntegrations }, listOf(SettingsSection.SERVICES)),
    OverviewGroup({ stGroupStorage }, listOf(SettingsSection.STORAGE)),
    OverviewGroup({ stGroupInfo }, listOf(SettingsSection.UPDATES, SettingsSection.ABOUT)),
)

/**
 * Alpha applied to the primary colour to tint the selected navigation row, so the row is shaded
 * rather than filled with solid colour.
 */
private const val SELECTED_ROW_ALPHA = 0.16f

/**
 * There is no else branch, so a new section must get a title here before this compiles. The same
 * titles label the navigation rows and the detail header. CATEGORIES and UPDATES take their titles
 * from differently named text keys than the other sections.
 */
private fun Texts.title(section: SettingsSection): String = when (section) {
    SettingsSection.SOURCES -> stSectionSources
    SettingsSection.CATEGORIES -> stManageCategories
    SettingsSection.EPG_SYNC -> stSectionEpgSync
    SettingsSection.APPEARANCE -> stSectionAppearance
    SettingsSection.PLAYBACK -> stSectionPlayback
    SettingsSection.SUBTITLES -> stSectionSubtitles
    SettingsSection.ADVANCED -> stSectionAdvanced
    SettingsSection.PARENTAL -> stSectionParental
    SettingsSection.PROFILES -> stSectionProfiles
    SettingsSection.SERVICES -> stSectionServices
    SettingsSection.STORAGE -> stSectionStorage
    SettingsSection.UPDATES -> updTitle
    SettingsSection.ABOUT -> stSectionAbout
}

/**
 * When externalPlayers or desktopSettings is null, PlaybackPage gets a null callback for that
 * drill-in, and the matching branch below also checks for non-null. As a result, that sub-page can
 * never open without its dependency.
 */
@Composable
fun SettingsScreen(
    graph: AppGraph,
    texts: Texts,
    dataDir: File,
    renderMode: RenderMode,
    onRenderMode: (RenderMode) -> Unit,
    version: String,
    updater: DesktopUpdater,
    externalPlayers: ExternalPlayerLauncher? = null,
    desktopSettings: DesktopSettings? = null,
    lib: LibMpv? = null,
    onOpenSources: () -> Unit = {},
) {
    // Until the preferences flow emits, pages see a default UserPreferences() instead of stored
    // values.
    val prefs by graph.preferences.preferences.collectAsState(UserPreferences())
    // Coroutines launched through env are cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // The state is remembered, not saved, so re-entering the screen starts again on SOURCES.
    var section by remember { mutableStateOf(SettingsSection.SOURCES) }
    var message by remember { mutableStateOf<String?>(null) }
    // The three drill-in flags are read only in the PLAYBACK branch.
    var showDiagnostics by remember { mutableStateOf(false) }
    var showExternal by remember { mutableStateOf(false) }
    var showAudioVideo by remember { mutableStateOf(false) }
    // Changing the section clears the status message and leaves any drilled-in sub-page (incl. Diagnostics).
    LaunchedEffect(section) { message = null; showDiagnostics = false; showExternal = false; showAudioVideo = false }
    // The env is rebuilt on every recomposition, so pages always get the latest prefs. Its
    // callback sets message, which the header then displays.
    val env = SettingsEnv(graph, texts, prefs, scope) { message = it }

    // The navigation column takes a fixed 320dp, and the detail column's weight(1f) fills the rest
    // of the width.
    Row(modifier = Modifier.fillMaxSize()) {
        // Section navigation column.
        Column(
            modifier = Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                texts.navSettings,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // Groups and their rows are drawn in list order. group.title(texts) is null for the
            // first group only.
            OVERVIEW_GROUPS.forEach { group ->
                GlassSection(title = group.title(texts)) {
                    // A click assigns section. The LaunchedEffect keyed on section then runs the
                    // reset, unless the row is already selected.
                    group.sections.forEach { s ->
                        GlassNavRow(
                            texts.title(s),
                            { section = s },
                            if (s == section) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = SELECTED_ROW_ALPHA)) else Modifier,
                            SectionIcons[s],
                        )
                    }
                }
            }
            // The version string sits at the bottom of the navigation column.
            Text(
                "ElreDex $version",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }

        // Detail: header title, status message, then the section page.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
        ) {
            Text(texts.title(section), style = MaterialTheme.typography.headlineSmall)
            // The status line takes no space while message is null.
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            // fillMaxWidth followed by a 720dp maximum caps the page width. For example, a
            // 1000dp-wide pane gives 720dp of content, while a 600dp pane gives the full 600dp.
            Column(modifier = Modifier.fillMaxWidth().widthIn720(), verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
                // Each section maps to exactly one page.
                when (section) {
                    SettingsSection.SOURCES -> SourcesPage(env, onOpenSources)
                    SettingsSection.CATEGORIES -> CategoriesPage(env)
                    SettingsSection.EPG_SYNC -> EpgSyncPage(env)
                    SettingsSection.APPEARANCE -> AppearancePage(env)
                    // The flags are checked in a fixed order: diagnostics, then audio/video, then
                    // external players. Each sub-page's back lambda clears only its own flag,
                    // which returns to PlaybackPage. The let calls turn a non-null dependency into
                    // an opening lambda and a null one into a null argument.
                    SettingsSection.PLAYBACK ->
                        if (showDiagnostics) DiagnosticsPage(env, renderMode, version) { showDiagnostics = false }
                        else if (showAudioVideo && desktopSettings != null) AudioVideoPage(env, desktopSettings, lib) { showAudioVideo = false }
                        else if (showExternal && externalPlayers != null) ExternalPlayersPage(env, externalPlayers) { showExternal = false }
                        else PlaybackPage(
                            env,
                            renderMode,
                            onRenderMode,
                            { showDiagnostics = true },
                            externalPlayers?.let { { showExternal = true } },
                            desktopSettings?.let { { showAudioVideo = true } },
                        )
                    SettingsSection.SUBTITLES -> SubtitlesPage(env)
                    SettingsSection.ADVANCED -> AdvancedPage(env)
                    // Parental and Profiles take graph and texts directly, not env, so they cannot
                    // set the status message. Each is wrapped in a SettingsCard.
                    SettingsSection.PARENTAL -> SettingsCard { ParentalSection(graph, texts) }
                    SettingsSection.PROFILES -> SettingsCard { ProfilesSection(graph, texts) }
                    SettingsSection.SERVICES -> ServicesPage(env)
                    SettingsSection.STORAGE -> StoragePage(env, dataDir)
                    // Updates uses the injected updater rather than env.
                    SettingsSection.UPDATES -> SettingsCard { UpdateSection(updater, texts) }
                    SettingsSection.ABOUT -> AboutPage(env, dataDir, version)
                }
            }
        }
    }
}

/**
 * Adds a 720dp maximum width to the receiver chain. Because it comes after fillMaxWidth, the page
 * fills narrow panes but stops growing at 720dp.
 */
private fun Modifier.widthIn720(): Modifier = this.then(Modifier.widthIn(max = 720.dp))
