package com.elredex.desktop.external

/**
 * Probes the host for installed video players and returns one [ExternalPlayer]
 * per distinct id found. Platform-branching; everything OS-facing goes through
 * the injected [ExternalPlayerSystem].
 */
object ExternalPlayerDetector {

    /** Timeout for probe processes (`reg query`, `flatpak info`). */
    private const val PROBE_TIMEOUT_MS = 3_000L

    private class Candidate(
        val kind: ExternalPlayerKind,
        val name: String,
        /** Path relative to a ProgramFiles style base. */
        val relative: String,
    )

    private class RegistryProbe(
        val kind: ExternalPlayerKind,
        val name: String,
        /** Registry key holding an `InstallDir`-style value. */
        val key: String,
        val value: String,
        /** Executable name once the install dir is known. */
        val exe: String,
    )

    fun detect(system: ExternalPlayerSystem = JvmExternalPlayerSystem): List<ExternalPlayer> {
        /**
         * Insertion order is kept, so the returned list follows probe order: install dirs, then
         * PATH, then registry on Windows; PATH, Flatpak, then Snap elsewhere.
         */
        val found = LinkedHashMap<String, ExternalPlayer>()

        fun add(player: ExternalPlayer) {
            // Windows paths are case-insensitive, so dedupe lowercased ids; POSIX is not.
            val key = if (system.isWindows) player.id.lowercase() else player.id
            // First discovery wins. Probe order therefore decides which display name survives when
            // two probes reach the same path: a PATH hit on /snap/bin/vlc keeps "VLC" and drops
            // "VLC (Snap)".
            found.putIfAbsent(key, player)
        }

        if (system.isWindows) {
            detectWindows(system, ::add)
        } else {
            detectLinux(system, ::add)
        }
        return found.values.toList()
    }

    /** Stable id for an executable path: lowercased kind name, then the path. */
    private fun idOf(kind: ExternalPlayerKind, path: String): String =
        "${kind.name.lowercase()}:$path"

    private fun detectWindows(system: ExternalPlayerSystem, add: (ExternalPlayer) -> Unit) {
        // distinct() drops exact duplicates such as ProgramW6432 equal to ProgramFiles. Bases that
        // differ only in case still reach add(), where the lowercased key merges them.
        val bases = listOf(
            system.env("ProgramFiles"),
            system.env("ProgramFiles(x86)"),
            system.env("LOCALAPPDATA")?.let { join(system, it, "Programs") },
            system.env("ProgramW6432"),
        ).filterNotNull().distinct()

        // Ids embed the full path, so one player installed under two bases yields two entries.
        // Each one is kept.
        for (c in WINDOWS_CANDIDATES) {
            for (base in bases) {
                val path = join(system, base, c.relative)
                if (system.isExecutableFile(path)) {
                    // For example, the id is "vlc:C:\Program Files\VideoLAN\VLC\vlc.exe".
                    add(ExternalPlayer(idOf(c.kind, path), c.name, path, c.kind))
                }
            }
        }

        for ((kind, nameExe) in WINDOWS_PATH_NAMES) {
            findOnPath(system, nameExe.second)?.let {
                add(ExternalPlayer(idOf(kind, it), nameExe.first, it, kind))
            }
        }

        for (r in REGISTRY) {
            val dir = queryRegistry(system, r.key, r.value) ?: continue
            val path = join(system, dir, r.exe)
            if (system.isExecutableFile(path)) {
                add(ExternalPlayer(idOf(r.kind, path), r.name, path, r.kind))
            }
        }
    }

    /**
     * Read a `REG_SZ`/`REG_EXPAND_SZ` value via `reg query`, bounded by
     * [PROBE_TIMEOUT_MS]. Returns null when the process yields no result,
     * exits non-zero, or no value is found.
     */
    internal fun queryRegistry(system: ExternalPlayerSystem, key: String, value: String): String? {
        // No result, for instance when the probe times out, is treated the same as an absent
        // value.
        val result = system.run(listOf("reg", "query", key, "/v", value), PROBE_TIMEOUT_MS) ?: return null
        if (result.exitCode != 0) return null
        return parseRegistryValue(result.output)
    }

    /** Extract the REG_SZ value from `reg query` output, e.g.
     *  `    InstallDir    REG_SZ    C:\Program Files\VideoLAN\VLC`. */
    internal fun parseRegistryValue(output: String): String? {
        // Only the first line carrying a type marker is used.
        val line = output.lineSequence()
            .map { it.trim() }
            .firstOrNull { "REG_SZ" in it || "REG_EXPAND_SZ" in it }
            ?: return null
        // The marker is picked by the type actually on the line. The value is returned as written,
        // and any %VAR% in it is not expanded.
        val marker = if ("REG_EXPAND_SZ" in line) "REG_EXPAND_SZ" else "REG_SZ"
        // "InstallDir    REG_SZ    C:\Program Files\VideoLAN\VLC" gives "C:\Program
        // Files\VideoLAN\VLC", with its inner spaces kept. A blank value gives null.
        return line.substringAfter(marker, "").trim().ifEmpty { null }
    }

    private fun detectLinux(system: ExternalPlayerSystem, add: (ExternalPlayer) -> Unit) {
        // Native and distro-packaged binaries resolved on PATH.
        for ((kind, nameExe) in LINUX_PATH_NAMES) {
            findOnPath(system, nameExe.second)?.let {
                add(ExternalPlayer(idOf(kind, it), nameExe.first, it, kind))
            }
        }

        val flatpak = findOnPath(system, "flatpak")
        if (flatpak != null) {
            for ((kind, name, appId) in FLATPAKS) {
                // Each query is bounded separately, so four apps can take up to 12 s in total.
                val result = system.run(listOf(flatpak, "info", appId), PROBE_TIMEOUT_MS)
                if (result != null && result.exitCode == 0) {
                    add(
                        ExternalPlayer(
                            "flatpak:$appId",
                            name,
                            flatpak,
                            kind,
                            listOf("run", appId),
                        ),
                    )
                }
            }
        }

        // Snap bins live at fixed paths, so just check the executable directly.
        for ((kind, nameExe) in SNAPS) {
            // A missing or non-executable snap path is skipped silently.
            if (system.isExecutableFile(nameExe.second)) {
                add(ExternalPlayer(idOf(kind, nameExe.second), nameExe.first, nameExe.second, kind))
            }
        }
    }

    private fun join(system: ExternalPlayerSystem, dir: String, name: String): String {
        val sep = if (system.isWindows) "\\" else "/"
        // This avoids a doubled separator: "C:\Tools\" plus "mpv.exe" gives "C:\Tools\mpv.exe".
        return if (dir.endsWith("/") || dir.endsWith("\\")) "$dir$name" else "$dir$sep$name"
    }

    /** PATH entries split on the OS path separator, trimmed of blanks and quotes. */
    private fun pathDirs(system: ExternalPlayerSystem): List<String> {
        val sep = if (system.isWindows) ';' else ':'
        // An unset PATH yields no directories, so every PATH probe finds nothing.
        return (system.env("PATH") ?: "")
            .split(sep).map { it.trim().trim('"') }.filter { it.isNotEmpty() }
    }

    /** PATH search: the first directory whose candidate executable exists. */
    private fun findOnPath(system: ExternalPlayerSystem, exe: String): String? =
        pathDirs(system).map { join(system, it, exe) }.firstOrNull { system.isExecutableFile(it) }

    // ── Data tables ───────

    private val WINDOWS_CANDIDATES = listOf(
        Candidate(ExternalPlayerKind.VLC, "VLC", "VideoLAN\\VLC\\vlc.exe"),
        Candidate(ExternalPlayerKind.MPV, "mpv", "mpv\\mpv.exe"),
        Candidate(ExternalPlayerKind.MPC_HC, "MPC-HC", "MPC-HC\\mpc-hc64.exe"),
        Candidate(ExternalPlayerKind.MPC_HC, "MPC-HC", "MPC-HC\\mpc-hc.exe"),
        Candidate(ExternalPlayerKind.MPC_HC, "MPC-HC", "K-Lite Codec Pack\\MPC-HC64\\mpc-hc64.exe"),
        Candidate(ExternalPlayerKind.MPC_BE, "MPC-BE", "MPC-BE x64\\mpc-be64.exe"),
        Candidate(ExternalPlayerKind.MPC_BE, "MPC-BE", "MPC-BE\\mpc-be.exe"),
        Candidate(ExternalPlayerKind.POTPLAYER, "PotPlayer", "DAUM\\PotPlayer\\PotPlayerMini64.exe"),
        Candidate(ExternalPlayerKind.POTPLAYER, "PotPlayer", "PotPlayer\\PotPlayerMini64.exe"),
        Candidate(ExternalPlayerKind.SMPLAYER, "SMPlayer", "SMPlayer\\smplayer.exe"),
    )

    /** Windows PATH bare names → (kind, (name, exe)). */
    private val WINDOWS_PATH_NAMES: List<Pair<ExternalPlayerKind, Pair<String, String>>> = listOf(
        ExternalPlayerKind.VLC to ("VLC" to "vlc.exe"),
        ExternalPlayerKind.MPV to ("mpv" to "mpv.exe"),
        ExternalPlayerKind.MPC_HC to ("MPC-HC" to "mpc-hc64.exe"),
        ExternalPlayerKind.MPC_BE to ("MPC-BE" to "mpc-be64.exe"),
        ExternalPlayerKind.POTPLAYER to ("PotPlayer" to "PotPlayerMini64.exe"),
        ExternalPlayerKind.SMPLAYER to ("SMPlayer" to "smplayer.exe"),
    )

    private val REGISTRY = listOf(
        RegistryProbe(ExternalPlayerKind.VLC, "VLC", "HKLM\\SOFTWARE\\VideoLAN\\VLC", "InstallDir", "vlc.exe"),
        RegistryProbe(ExternalPlayerKind.VLC, "VLC", "HKLM\\SOFTWARE\\WOW6432Node\\VideoLAN\\VLC", "InstallDir", "vlc.exe"),
        RegistryProbe(ExternalPlayerKind.VLC, "VLC", "HKCU\\SOFTWARE\\VideoLAN\\VLC", "InstallDir", "vlc.exe"),
    )

    /** Linux PATH names → (kind, (name, exe)). */
    private val LINUX_PATH_NAMES: List<Pair<ExternalPlayerKind, Pair<String, String>>> = listOf(
        ExternalPlayerKind.VLC to ("VLC" to "vlc"),
        ExternalPlayerKind.MPV to ("mpv" to "mpv"),
        ExternalPlayerKind.SMPLAYER to ("SMPlayer" to "smplayer"),
        ExternalPlayerKind.CELLULOID to ("Celluloid" to "celluloid"),
    )

    /** flatpaks: (kind, display name, app id) verified present via `flatpak info`. */
    private val FLATPAKS = listOf(
        Triple(ExternalPlayerKind.VLC, "VLC (Flatpak)", "org.videolan.VLC"),
        Triple(ExternalPlayerKind.MPV, "mpv (Flatpak)", "io.mpv.Mpv"),
        Triple(ExternalPlayerKind.SMPLAYER, "SMPlayer (Flatpak)", "info.smplayer.SMPlayer"),
        Triple(ExternalPlayerKind.CELLULOID, "Celluloid (Flatpak)", "io.github.celluloid_player.Celluloid"),
    )

    /** Snap binaries: (kind, (name, executable)). */
    private val SNAPS = listOf(
        ExternalPlayerKind.VLC to ("VLC (Snap)" to "/snap/bin/vlc"),
        ExternalPlayerKind.MPV to ("mpv (Snap)" to "/snap/bin/mpv"),
    )
}
