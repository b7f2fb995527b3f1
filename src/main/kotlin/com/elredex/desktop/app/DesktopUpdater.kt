package com.elredex.desktop.app

import com.elredex.core.common.AppResult
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.update.AvailableRelease
import com.elredex.core.network.update.UpdateChecker
import com.elredex.core.network.update.UpdateDownloader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Desktop update lifecycle: checks the latest release at most once a day
 * (auto, toggleable) or on demand, downloads the OS-matched package and hands
 * it to the platform installer (pkexec on Linux, msiexec /passive on Windows).
 */
class DesktopUpdater internal constructor(
    graph: AppGraph,
    val currentVersion: String,
    private val probe: SystemProbe = RealSystemProbe,
    private val checker: UpdateChecker = defaultChecker(graph),
    private val downloader: UpdateDownloader = UpdateDownloader(graph.okHttp),
    private val dataDir: File = graph.dataDir,
    private val scope: CoroutineScope = graph.scope,
    // Clock used by the daily auto-check gate.
    private val now: () -> Long = System::currentTimeMillis,
    private val installer: ((File, PackageKind) -> Int)? = null,
) {
    /** Invoked when the app should exit, e.g. after a restart or an MSI launch. */
    var onExitRequested: () -> Unit = {}

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val _dismissed = MutableStateFlow(false)
    /** Whether the user hid the "Update available" banner this session. */
    val bannerDismissed: StateFlow<Boolean> = _dismissed.asStateFlow()

    private val _autoCheck = MutableStateFlow(true)
    val autoCheck: StateFlow<Boolean> = _autoCheck.asStateFlow()

    /** Detected lazily, off the constructor. */
    val packageKind: PackageKind by lazy { PackageDetector.detect(probe) }
    val signedRepo: Boolean by lazy { PackageDetector.hasSignedRepo(probe) }

    private var lastCheck: Long = 0L
    private var job: Job? = null

    init {
        // Restore the auto-check setting + last-check timestamp.
        runCatching {
            val f = propsFile()
            if (f.isFile) FileInputStream(f).use { input ->
                val p = java.util.Properties()
                p.load(input)
                // Any value other than exactly "false" keeps auto-check on. A missing or
                // unreadable file leaves the defaults: auto on and lastCheck 0.
                _autoCheck.value = p.getProperty("auto", "true") != "false"
                lastCheck = p.getProperty("lastCheck")?.toLongOrNull() ?: 0L
            }
        }
    }

    private fun propsFile() = File(dataDir, "update.properties")

    private fun persist() {
        // Write failures are ignored, and the in-memory values stay in effect for this session.
        runCatching {
            dataDir.mkdirs()
            FileOutputStream(propsFile()).use { out ->
                val p = java.util.Properties()
                p.setProperty("auto", _autoCheck.value.toString())
                p.setProperty("lastCheck", lastCheck.toString())
                p.store(out, null)
            }
        }
    }

    fun setAutoCheck(enabled: Boolean) {
        _autoCheck.value = enabled
        persist()
    }

    /** Hides the banner for the current session without dismissing the update. */
    fun dismissBanner() {
        _dismissed.value = true
    }

    /** Checks when auto-check is on and a day has passed since the last check. */
    fun autoCheckIfDue() {
        // With lastCheck still 0, the first call is always due; with lastCheck = 1_000, a check
        // becomes due once now() reaches 86_401_000.
        if (_autoCheck.value && now() - lastCheck >= DAY_MS) check()
    }

    /** Manual "check now" (resets the day gate). */
    fun check() {
        // Only one check or download job runs at a time; further calls are ignored while it is
        // active.
        if (job?.isActive == true) return
        job = scope.launch {
            _state.value = UpdateState.Checking
            _dismissed.value = false // a fresh check re-arms the banner
            val result = checker.latest()
            // The timestamp is stored even when the check fails, so an error also postpones the
            // next automatic check by a full day.
            lastCheck = now()
            persist()
            _state.value = when (result) {
                is AppResult.Error -> UpdateState.Error(result.message)
                is AppResult.Success -> {
                    val release = result.data
                    if (UpdateChecker.isNewer(currentVersion, release.version)) {
                        UpdateState.Available(release)
                    } else {
                        UpdateState.UpToDate
                    }
                }
            }
        }
    }

    /** Downloads the matched asset and installs it; opens the release page when no asset matches. */
    fun downloadAndInstall() {
        // This only acts from the Available state; in any other state it does nothing.
        val available = (_state.value as? UpdateState.Available)?.release ?: return
        // When no asset name is known, the release page opens even while another job is running.
        val asset = packageKind.assetName ?: run {
            openReleasePage(available)
            return
        }
        if (job?.isActive == true) return
        job = scope.launch {
            // The package sits in a fresh owner-only directory until it is handed to the
            // installer.
            val tmpDir = createPrivateTempDir()
            val target = File(tmpDir, asset)
            // deleteOnExit deletes in reverse registration order, so registering the directory before
            // its file removes the file first and leaves the directory empty enough to delete.
            tmpDir.deleteOnExit()
            target.deleteOnExit()

            _state.value = UpdateState.Downloading(0f)
            val dl = downloader.downloadVerified(
                packageUrl = available.assetUrl,
                targetFile = target,
                sha256SumsUrl = available.sha256sumsUrl,
                assetName = asset,
            ) { read, total ->
                _state.value = UpdateState.Downloading(if (total != null && total > 0) read.toFloat() / total else 0f)
            }
            // The Success branch yields whatever state install() left behind, so this outer
            // assignment does not overwrite it.
            _state.value = when (dl) {
                is AppResult.Error -> UpdateState.Error(dl.message)
                is AppResult.Success -> {
                    _state.value = UpdateState.Installing
                    install(target)
                    // install() sets Installed/ManualCommand/Error itself.
                    _state.value
                }
            }
        }
    }

    /** Creates the updater's private temp dir (0700 where POSIX permissions are supported). */
    private fun createPrivateTempDir(): File {
        // The default Windows file system has no "posix" view, and passing POSIX attributes there
        // would throw, so that case creates a plain temp directory.
        val supportsPosix = java.nio.file.FileSystems.getDefault()
            .supportedFileAttributeViews().contains("posix")
        val dirPath = if (supportsPosix) {
            val attrs = java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"),
            )
            java.nio.file.Files.createTempDirectory("c0re-update-", attrs)
        } else {
            java.nio.file.Files.createTempDirectory("c0re-update-")
        }
        return dirPath.toFile()
    }

    private fun sha256Of(file: File): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun openReleasePage(release: AvailableRelease) {
        // Failures, such as an unsupported Desktop action, are silently ignored.
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(release.htmlUrl)) }
    }

    /** Package-manager command that installs [file] on Linux, or null on other platforms. */
    fun installCommand(file: File): List<String>? = when (packageKind) {
        // The -y flag and pacman's --noconfirm are there because the process is never given input
        // to answer a prompt.
        PackageKind.LINUX_DEB -> listOf(
            "apt-get", "install", "-y", "--allow-downgrades", file.path,
        )
        PackageKind.LINUX_ARCH -> listOf("pacman", "-U", "--noconfirm", file.path)
        else -> null
    }

    /**
     * Installs [file] using the platform package manager.
     * - A supplied installer function is used when present.
     * - Windows: `msiexec /i <file> /passive /norestart`, then requests exit.
     * - Linux: `pkexec` with [installCommand]; if pkexec is absent, the `sudo`
     *   command is surfaced in [UpdateState.ManualCommand].
     */
    private suspend fun install(file: File) = withContext(Dispatchers.IO) {
        // An injected installer takes precedence over every platform path; if it throws, that
        // counts as code -1.
        installer?.let {
            _state.value = UpdateState.Installing
            val code = runCatching { it(file, packageKind) }.getOrDefault(-1)
            _state.value = if (code == 0) UpdateState.Installed
                else UpdateState.Error("installer ($code)")
            return@withContext
        }

        if (packageKind == PackageKind.WINDOWS_MSI) {
            _state.value = UpdateState.Installing
            val ok = runCatching {
                // Success here only means msiexec started, not that the install finished.
                ProcessBuilder("msiexec", "/i", file.path, "/passive", "/norestart").start()
            }.isSuccess
            if (ok) onExitRequested()
            else _state.value = UpdateState.Error("msiexec")
            return@withContext
        }

        val cmd = installCommand(file) ?: return@withContext
        val hasPkexec = probe.commandSucceeds("sh", "-c", "command -v pkexec")
        if (!hasPkexec) {
            // Quoting is for display only, since the user runs this command by hand.
            _state.value = UpdateState.ManualCommand("sudo ${cmd.joinToString(" ") { quote(it) }}")
            return@withContext
        }
        _state.value = UpdateState.Installing
        val code = runCatching {
            // Merging stderr into stdout and draining it before waitFor keeps pkexec from blocking
            // on a full output pipe; a launch failure or exception is reported as code -1.
            ProcessBuilder(listOf("pkexec") + cmd)
                .redirectErrorStream(true)
                .start()
                .also { p -> p.inputStream.readBytes() }
                .waitFor()
        }.getOrDefault(-1)
        _state.value = if (code == 0) UpdateState.Installed else UpdateState.Error("pkexec ($code)")
    }

    /** Relaunches the installed binary and exits this process. */
    fun restart() {
        // A failed relaunch is ignored, and exit is requested either way.
        runCatching { ProcessBuilder("/usr/bin/elredex").start() } // deb/arch path
        onExitRequested()
    }

    /**
     * For example, my file.deb becomes "my file.deb" and a"b becomes "a\"b"; other strings are
     * returned unchanged.
     */
    private fun quote(s: String) =
        if (s.any { it.isWhitespace() || it == '"' }) "\"${s.replace("\"", "\\\"")}\"" else s

    companion object {
        /**
         * This equals 86_400_000 ms.
         */
        const val DAY_MS = 24L * 60L * 60L * 1000L

        /** JVM system property that redirects the update-check API base to a local server. */
        const val API_PROPERTY = "c0re.updateApi"

        /** Uses the local server when the JVM property redirects it. */
        fun defaultChecker(graph: AppGraph): UpdateChecker {
            val json: Json = C0reNetworkJson.default
            // When this returns null, the default API base is used.
            val base = UpdateChecker.localApiBaseOrNull(System.getProperty(API_PROPERTY))
            return if (base != null) {
                UpdateChecker.withApiBase(graph.okHttp, json, base)
            } else {
                UpdateChecker(graph.okHttp, json)
            }
        }
    }
}
