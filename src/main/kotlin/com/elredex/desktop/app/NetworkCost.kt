/*
 * Decides whether the current connection is metered by running a platform command and parsing its
 * text output. Windows asks PowerShell for the connection cost type, and other systems ask nmcli.
 */
package com.elredex.desktop.app

import com.elredex.desktop.external.JvmExternalPlayerSystem
import java.util.Locale

/** `nmcli`-Ausgabe → getaktete Verbindung? */
fun parseNmcliMetered(output: String): Boolean {
    // Takes the text after the first colon of each line, so "GENERAL.METERED:yes (guessed)" counts
    // as metered. Lines without a colon become empty and never match.
    return output.lineSequence()
        .map { it.substringAfter(':', "").trim().lowercase() }
        .any { it == "yes" || it.startsWith("yes") || it == "guess-yes" || it == "guessed-yes" }
}

/** `NetworkCostType`-Enum → metered für FIXED/VARIABLE (Windows-Seite). */
fun parseWindowsCost(output: String): Boolean =
    output.trim().lowercase().let { it == "fixed" || it == "variable" }

/**
 * Ist die aktuelle Verbindung getaktet? Unter Windows über `NetworkCostType`, sonst über
 * `nmcli`. Bei Fehlern → `false`.
 */
fun isMeteredConnection(): Boolean = try {
    // A null os.name, a null command result or an exception falls back to not metered.
    if ((System.getProperty("os.name") ?: "").lowercase().contains("win")) {
        val out = JvmExternalPlayerSystem.run(
            listOf(
                "powershell", "-NoProfile", "-NonInteractive", "-Command",
                "[Windows.Networking.Connectivity.NetworkInformation,Windows.Networking.Connectivity," +
                    "ContentType=WindowsRuntime]::GetInternetConnectionProfile().GetConnectionCost()" +
                    ".NetworkCostType",
            ),
            timeoutMs = 3000,
        )?.output ?: ""
        parseWindowsCost(out)
    } else {
        val out = JvmExternalPlayerSystem.run(listOf("nmcli", "-t", "-f", "GENERAL.METERED", "dev", "show"), timeoutMs = 3000)?.output ?: ""
        parseNmcliMetered(out)
    }
} catch (e: Exception) {
    false
}
