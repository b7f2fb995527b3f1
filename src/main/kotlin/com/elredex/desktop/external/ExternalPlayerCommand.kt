/*
 * Validates external-player input and assembles the argument list used to launch a player.
 * customPlayer turns a user-supplied path into a CUSTOM player only after text, platform-extension
 * and executable checks. build checks the URL and executable, then joins executable, prefixArgs,
 * header flags and URL. headerArgs maps User-Agent and Referer headers to VLC or MPV options
 * through findHeader.
 */
package com.elredex.desktop.external

import com.elredex.core.common.url.ExternalPlaybackUrls

object ExternalPlayerCommand {

    fun build(
        player: ExternalPlayer,
        url: String,
        headers: Map<String, String> = emptyMap(),
    ): Result<List<String>> {
        // Rejections come back as a failed Result rather than a thrown exception.
        if (!ExternalPlaybackUrls.isLaunchable(url)) {
            return Result.failure(IllegalArgumentException("URL not allowed for external player"))
        }
        if (player.executable.isBlank() || player.executable.startsWith("-")) {
            return Result.failure(IllegalArgumentException("Invalid player executable"))
        }
        val headerArgs = headerArgs(player.kind, headers)
        // The URL always comes last; for example, VLC with a User-Agent header and no prefixArgs
        // gives [vlc, --http-user-agent=UA, url].
        val command = listOf(player.executable) + player.prefixArgs + headerArgs + url
        return Result.success(command)
    }

    fun customPlayer(
        path: String,
        system: ExternalPlayerSystem = JvmExternalPlayerSystem,
    ): ExternalPlayer? {
        val trimmed = path.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("-")) return null
        if (trimmed.any { it.isISOControl() }) return null
        if (system.isWindows) {
            val lower = trimmed.lowercase()
            // The suffix check ignores case, so PLAYER.EXE passes.
            if (!lower.endsWith(".exe") && !lower.endsWith(".com")) return null
        }
        if (!system.isExecutableFile(trimmed)) return null
        // Both separator styles are stripped, so C:\Tools\mpv.exe gives mpv; only .exe is removed,
        // so tool.com keeps its suffix.
        val name = trimmed.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".exe")
        return ExternalPlayer(
            id = "custom:$trimmed",
            name = name,
            executable = trimmed,
            kind = ExternalPlayerKind.CUSTOM,
        )
    }

    fun headerArgs(kind: ExternalPlayerKind, headers: Map<String, String>): List<String> {
        val userAgent = findHeader(headers, "User-Agent")
        // If both spellings are present, Referer wins.
        val referer =
            findHeader(headers, "Referer") ?: findHeader(headers, "Referrer")
        return buildList {
            when (kind) {
                ExternalPlayerKind.VLC -> {
                    if (userAgent != null) add("--http-user-agent=$userAgent")
                    if (referer != null) add("--http-referrer=$referer")
                }
                ExternalPlayerKind.MPV -> {
                    if (userAgent != null) add("--user-agent=$userAgent")
                    if (referer != null) add("--referrer=$referer")
                }
                else -> Unit
            }
        }
    }

    // Case-insensitive lookup; blank values or values with control characters are ignored.
    private fun findHeader(headers: Map<String, String>, name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
            ?.takeIf { it.isNotBlank() && it.none { ch -> ch.isISOControl() } }
}
