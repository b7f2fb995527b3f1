package com.elredex.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.datastore.SyncInterval
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.update.UpdateChecker
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopCrashLog
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.app.SystemProbe
import com.elredex.desktop.diag.SystemDiagnostics
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.external.ExternalPlayerSystem
import com.elredex.desktop.external.JvmExternalPlayerSystem
import com.elredex.desktop.mpv.ChannelLayout
import com.elredex.desktop.mpv.RenderMode
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @TempDir lateinit var dir: File
    private val t = Texts()

    private fun settings(
        test: ComposeUiTest, graph: AppGraph, updater: DesktopUpdater = DesktopUpdater(graph, "1.0.0"), players: ExternalPlayerLauncher? = null,
    ) = test.setContent {
        SettingsScreen(graph, t, dir, RenderMode.Native, {}, "1.0.0", updater, players,
            desktopSettings = DesktopSettings(File(dir, "desktop.properties")))
    }

    private fun withGraph(block: (AppGraph) -> Unit) = AppGraph(dir).let { g -> try { block(g) } finally { g.close() } }

    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    private fun ComposeUiTest.waitFor(check: suspend () -> Boolean) = waitUntil(timeoutMillis = 5_000) { runBlocking { check() } }

    /** Each page writes where its setting is read: preferences, player settings, desktop.properties, secure store. */
    @Test
    fun pagesWriteToTheirStores() = withGraph { graph ->
        runComposeUiTest {
            settings(this, graph)
            onNodeWithText(t.stSectionAppearance).performClick()
            onNodeWithText(t.stThemeOled).performClick()
            onNodeWithText(t.stSectionPlayback).performClick()
            onNodeWithText(t.stNightMode).performScrollTo().performClick()
            waitFor { graph.preferences.preferences.first().let { it.oledBlack && it.player.nightMode } }
            onNodeWithText(t.avTitle).performScrollTo().performClick()
            onNodeWithText("Stereo").performScrollTo().performClick()
            onNodeWithText(t.stSectionServices).performClick()
            // Saving clears the fields at once; the stored values must still be what was typed.
            type(t.stOpenSubtitlesKey, "os-key")
            onNodeWithText(t.stSave).performClick()
            type(t.stTraktClientId, "trakt-id")
            type(t.stTraktClientSecret, "trakt-secret")
            onNodeWithText(t.stTraktSaveClient).performScrollTo().performClick()
            waitFor { graph.secureStorage.traktClient() != null }
        }
        assertEquals(ChannelLayout.STEREO, DesktopSettings(File(dir, "desktop.properties")).playbackOptions.channels)
        runBlocking {
            assertEquals("os-key", graph.secureStorage.openSubtitlesApiKey.first())
            assertEquals("trakt-id" to "trakt-secret", graph.secureStorage.traktClient())
        }
    }

    /** The PIN set under Parental control gates category locks and leaving a Kids profile. */
    @Test
    fun pinGuardsCategoryLocksAndLeavingKidsProfile() = withGraph { graph ->
        val m3u = File(dir, "tv.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://127.0.0.1:9/1.ts\n") }
        runBlocking { assertTrue(graph.sync.sync(graph.sourceSecrets.add(SourceConfig(name = "TV", type = SourceType.M3U, url = m3u.toURI().toString())))) }
        runComposeUiTest {
            settings(this, graph)
            onNodeWithText(t.stSectionParental).performClick()
            onNodeWithText(t.pinSet).performClick()
            onAllNodes(hasSetTextAction()).apply { get(0).performTextInput("1234"); get(1).performTextInput("1234") }
            onNodeWithText(t.confirm).performClick()
            waitFor { graph.parentalControl.isPinSet().first() }

            onNodeWithText(t.stManageCategories).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("News").fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(isToggleable()).onLast().performClick() // "Lock" of News
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction()).performTextInput("1234")
            onNodeWithText(t.confirm).performClick()
            waitFor { graph.live.lockedCategoryIds().first().size == 1 }
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

            onNodeWithText(t.stSectionProfiles).performClick()
            // The add button moves down once the profile rows load: wait for them before clicking it.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.profileRename).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("+ ${t.profileAdd}").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction()).performTextInput("Kid")
            onAllNodes(isToggleable()).onLast().performClick()
            onNodeWithText(t.confirm).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.profileSwitch).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(t.profileSwitch).performClick()
            waitFor { graph.profiles.activeProfile.first()?.isKids == true }
            onNodeWithText(t.profileSwitch).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction()).performTextInput("9999")
            onNodeWithText(t.confirm).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.pinWrong(4)).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(runBlocking { graph.profiles.activeProfile.first()?.isKids == true })
        }
    }

    /** TV guide & sync writes each row to the preferences; Storage › Clear EPG empties the guide table. */
    @Test
    fun epgSyncRowsReachPreferencesAndClearEpgEmptiesTheGuide() = withGraph { graph ->
        val now = java.time.Instant.now().epochSecond
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(java.time.ZoneOffset.UTC)
        File(dir, "g.xml").writeText("""<tv><programme start="${fmt.format(java.time.Instant.ofEpochSecond(now - 600))}" stop="${fmt.format(java.time.Instant.ofEpochSecond(now + 3600))}" channel="one"><title>Show</title></programme></tv>""")
        File(dir, "p.m3u").writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"one\",One\nhttp://127.0.0.1:9/1.ts\n")
        val source = SourceConfig(name = "TV", type = SourceType.M3U, url = File(dir, "p.m3u").toURI().toString(), epgUrl = File(dir, "g.xml").toURI().toString())
        runBlocking { assertTrue(graph.sync.sync(graph.sourceSecrets.add(source))) }
        val guide = { graph.database.epgDao().inWindow(listOf("one"), 0, Long.MAX_VALUE) }
        assertEquals(1, guide().size)
        runComposeUiTest {
            settings(this, graph)
            onNodeWithText(t.stSectionEpgSync).performClick()
            onNodeWithText(t.stEveryHours(24)).performClick()
            onAllNodesWithContentDescription("+").apply { get(0).performClick(); get(1).performClick(); get(2).performScrollTo().performClick() }
            onNodeWithText(t.stReminders).performScrollTo().performClick()
            onNodeWithText(t.stWifiOnly).performScrollTo().performClick()
            waitFor { graph.preferences.preferences.first().let { it.syncWifiOnly && !it.remindersEnabled } }
            onNodeWithText(t.stSectionStorage).performClick()
            onNodeWithText(t.stClearEpg).performClick()
            waitUntil(timeoutMillis = 5_000) { guide().isEmpty() }
        }
        val p = runBlocking { graph.preferences.preferences.first() }
        assertEquals(listOf<Any>(SyncInterval.H24, 15, 4, 10), listOf(p.backgroundSync, p.player.epgGlobalOffsetMinutes, p.epgDaysToKeep, p.reminderLeadMinutes))
    }

    /** An uncaught exception is written as this run's crash report; About shows it, Delete removes the file and says there is none. */
    @Test
    fun aboutShowsAndDeletesTheCrashReport() = withGraph { graph ->
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val report = File(dir, "crash-report.txt")
        try {
            DesktopCrashLog.install(dir, "9.9")
            Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
            runComposeUiTest {
                settings(this, graph)
                onNodeWithText(t.stSectionAbout).performScrollTo().performClick()
                onNodeWithText("Thread: worker", substring = true).performScrollTo().assertExists()
                onNodeWithText("IllegalStateException: boom", substring = true).assertExists()
                onNodeWithText("9.9", substring = true).assertExists()
                onNodeWithText(t.crashDelete).performScrollTo().performClick()
                onNodeWithText(t.crashNone).performScrollTo().assertExists()
            }
            assertFalse(report.exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    /** The section rows switch the page; Sources lists the unsynced source, and Sync all syncs it. */
    @Test
    fun sourcesPageSyncAllSyncsTheSources() = withGraph { graph ->
        val m3u = File(dir, "tv.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:9/1.ts\n") }
        val id = runBlocking { graph.sourceSecrets.add(SourceConfig(name = "TV", type = SourceType.M3U, url = m3u.toURI().toString())) }
        runComposeUiTest {
            settings(this, graph)
            onNodeWithText(t.stSectionAdvanced).performClick()
            onNodeWithText(t.stExpertMode).assertExists()
            onNodeWithText(t.stSectionSources).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.neverSynced, substring = true).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(t.stSyncAll).performClick()
            waitFor { graph.sources.get(id)?.lastSyncedAt != null }
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.lastSynced, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals(listOf("One"), runBlocking { graph.live.visibleChannels().first().map { it.name } })
    }

    /** A custom player that is not executable is refused; an executable one is listed and, chosen, becomes the default. */
    @Test
    fun externalPlayersPageMakesACustomPlayerTheDefault() = withGraph { graph ->
        val bin = File(dir, "bin").apply { mkdirs() }
        File(bin, "mpv").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
        val mine = File(dir, "myplayer").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
        val plain = File(dir, "notes.txt").apply { writeText("text") }
        val system = object : ExternalPlayerSystem by JvmExternalPlayerSystem {
            override fun env(name: String) = if (name == "PATH") bin.path else null
        }
        val launcher = ExternalPlayerLauncher(DesktopSettings(File(dir, "desktop.properties")), system)
        assertEquals(null, launcher.addCustom(plain.path))
        assertEquals("custom:${mine.path}", launcher.addCustom(mine.path)?.id)
        runComposeUiTest {
            settings(this, graph, players = launcher)
            onNodeWithText(t.stSectionPlayback).performClick()
            onNodeWithText(t.extTitle).performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("myplayer (${mine.path})").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("notes.txt", substring = true).assertDoesNotExist()
            onNodeWithText("myplayer (${mine.path})").performClick()
        }
        val stored = ExternalPlayerLauncher(DesktopSettings(File(dir, "desktop.properties")), system)
        assertEquals("custom:${mine.path}", stored.defaultPlayer()?.id)
        assertEquals(2, stored.players().size)
    }

    /** About opens the licences with the bundled text, and a help entry opens its answer. */
    @Test
    fun aboutOpensLicencesAndHelp() = withGraph { graph ->
        runComposeUiTest {
            settings(this, graph)
            onNodeWithText(t.stSectionAbout).performScrollTo().performClick()
            val (question, answer) = t.helpItems.first()
            onNodeWithText(question).performScrollTo().performClick()
            onNodeWithText(answer).assertExists()
            onNodeWithText(t.licenses).performScrollTo().performClick()
            onNodeWithText("ElreDex (MIT)").performScrollTo().performClick()
            onNodeWithText("MIT License", substring = true).assertExists()
            onNodeWithText(t.licensesMissing).assertDoesNotExist()
        }
    }

    /** Playback › Diagnostics probes libmpv; its section lists the mpv and FFmpeg versions and no error. */
    @Test
    fun diagnosticsShowsTheLibmpvProbe() = withGraph { graph ->
        runComposeUiTest {
            settings(this, graph)
            onNodeWithText(t.stSectionPlayback).performClick()
            onNodeWithText(t.diagTitle).performScrollTo().performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("libmpv").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("libmpv").performScrollTo().performClick()
            val mpv = SystemDiagnostics.cachedCapabilities()?.mpvVersion
            assertTrue(mpv?.startsWith("mpv ") == true, "$mpv")
            onNodeWithText(mpv!!).assertExists()
            onNodeWithText("FFmpeg").assertExists()
            onNodeWithText("Error").assertDoesNotExist()
        }
    }

    /** A loopback server answering [routes] (path to body) with 200; the test's stand-in host. */
    private fun serve(routes: (String) -> Map<String, String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            val base = "http://127.0.0.1:${address.port}"
            createContext("/") { ex ->
                val body = routes(base)[ex.requestURI.path]?.toByteArray()
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                ex.responseBody.use { out -> body?.let(out::write) }
            }
            start()
        }

    /** Connect runs the device login against the Trakt API set by c0re.traktApi and stores the token. */
    @Test
    fun traktDeviceLoginStoresTheToken() {
        val server = serve {
            mapOf(
                "/oauth/device/code" to """{"device_code":"dc","user_code":"AB12CD34","verification_url":"$it/activate","expires_in":60,"interval":0}""",
                "/oauth/device/token" to """{"access_token":"tok","refresh_token":"ref","expires_in":3600}""",
            )
        }
        System.setProperty("c0re.traktApi", "http://127.0.0.1:${server.address.port}/")
        try {
            withGraph { graph ->
                runBlocking { graph.secureStorage.setTraktClient("id", "secret") }
                runComposeUiTest {
                    settings(this, graph)
                    onNodeWithText(t.stSectionServices).performClick()
                    onNodeWithText(t.stTraktConnect).performScrollTo().performClick()
                    waitFor { graph.secureStorage.traktConnected.first() }
                    onNodeWithText(t.stTraktDisconnect).performScrollTo().performClick()
                    waitFor { !graph.secureStorage.traktConnected.first() }
                }
            }
        } finally {
            System.clearProperty("c0re.traktApi")
            server.stop(0)
        }
    }

    /** An installed .deb without pkexec: check, download, verify, then the sudo command to run by hand. */
    @Test
    fun debUpdateWithoutPkexecShowsTheManualCommand() = withGraph { graph ->
        val pkg = "a package".toByteArray()
        val sum = MessageDigest.getInstance("SHA-256").digest(pkg).joinToString("") { "%02x".format(it) }
        val server = serve {
            mapOf(
                "/repos/example-owner/ElreDex/releases/latest" to """{"tag_name":"v9.0.0","html_url":"$it/r","assets":[""" +
                    """{"name":"ElreDex-linux-amd64.deb","browser_download_url":"$it/pkg"},{"name":"SHA256SUMS","browser_download_url":"$it/sums"}]}""",
                "/pkg" to String(pkg),
                "/sums" to "$sum  ElreDex-linux-amd64.deb\n",
            )
        }
        val deb = object : SystemProbe {
            override val isWindows = false
            override fun exists(path: String) = path == "/var/lib/dpkg/info/elredex.list"
            override fun commandSucceeds(vararg cmd: String) = false
            override fun hasEntry(dir: String, prefix: String) = false
            override fun readText(path: String): String? = null
            override fun env(name: String): String? = null
            override fun programPath(): String? = null
        }
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            runComposeUiTest {
                settings(this, graph, DesktopUpdater(graph, "1.0.0", deb, UpdateChecker.withApiBase(graph.okHttp, C0reNetworkJson.default, base)))
                onNodeWithText(t.updTitle).performScrollTo().performClick()
                onNodeWithText(t.updCheck).performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.updInstall).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.updInstall).performClick()
                waitUntil(timeoutMillis = 5_000) {
                    onAllNodesWithText("sudo apt-get install -y --allow-downgrades", substring = true).fetchSemanticsNodes().isNotEmpty()
                }
            }
        } finally {
            server.stop(0)
        }
    }
}
