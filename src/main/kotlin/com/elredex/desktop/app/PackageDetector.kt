/*
 * Classifies how the app was installed, using checks made through a SystemProbe. On Windows, an
 * install path under LOCALAPPDATA or a registry key means MSI, and anything else means portable.
 * Other systems are classified by dpkg or pacman records, and hasSignedRepo separately looks for a
 * configured package source.
 */
package com.elredex.desktop.app

/**
 * Erkennt, wie ElreDex installiert wurde, anhand von Pfaden, Paketdatenbank-Einträgen
 * und Abfragen beim Paketmanager bzw. in der Registry.
 */
object PackageDetector {
    fun detect(p: SystemProbe): PackageKind =
        if (p.isWindows) {
            if (isWindowsMsi(p)) PackageKind.WINDOWS_MSI else PackageKind.WINDOWS_PORTABLE
        } else when {
            // The Debian check runs before the Arch checks, so a system with both records reports
            // LINUX_DEB.
            p.exists("/var/lib/dpkg/info/elredex.list") -> PackageKind.LINUX_DEB
            p.commandSucceeds("pacman", "-Qq", "elredex-bin") ||
                p.hasEntry("/var/lib/pacman/local", "elredex-bin-") -> PackageKind.LINUX_ARCH
            else -> PackageKind.UNKNOWN
        }

    fun hasSignedRepo(p: SystemProbe): Boolean {
        if (p.isWindows) return false
        if (p.exists("/etc/apt/sources.list.d/elredex.sources")) return true
        return p.readText("/etc/pacman.conf")
            ?.lineSequence()
            ?.any { it.trim() == "[elredex]" } == true
    }

    private fun isWindowsMsi(p: SystemProbe): Boolean {
        val localAppData = p.env("LOCALAPPDATA")
        val programPath = p.programPath()
        if (localAppData != null && programPath != null) {
            // For example, LOCALAPPDATA "C:\Users\x\AppData\Local\" becomes
            // "C:\Users\x\AppData\Local\Programs\C0rePlayer". The prefix comparison normalises
            // slashes and ignores case.
            val installRoot = localAppData.trimEnd('\\', '/') + "\\Programs\\C0rePlayer"
            if (programPath.replace('/', '\\').startsWith(installRoot, ignoreCase = true)) return true
        }
        return p.commandSucceeds(
            "reg",
            "query",
            "HKCU\\Software\\klatschanstalt\\C0rePlayer",
        )
    }
}
