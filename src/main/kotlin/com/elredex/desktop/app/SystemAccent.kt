package com.elredex.desktop.app

import androidx.compose.ui.graphics.Color
import com.elredex.desktop.external.JvmExternalPlayerSystem
import java.io.File

/**
 * The OS accent colour for dynamic colour: Windows (DWM AccentColor), GNOME
 * (`gsettings` accent-color) or KDE (kdeglobals AccentColor); null where the
 * desktop exposes none. Read once per run.
 */
object SystemAccent {
    private const val TIMEOUT_MS = 2_000L

    /** GNOME's named accents with libadwaita's colours. */
    private val gnomeAccents = mapOf(
        "blue" to 0x3584E4, "teal" to 0x2190A4, "green" to 0x3A944A,
        "yellow" to 0xC88800, "orange" to 0xED5B00, "red" to 0xE62D42,
        "pink" to 0xD56199, "purple" to 0x9141AC, "slate" to 0x6F8396,
    )

    val color: Color? by lazy {
        runCatching { if (JvmExternalPlayerSystem.isWindows) windows() else gnome() ?: kde() }.getOrNull()
    }

    private fun output(vararg cmd: String): String? =
        JvmExternalPlayerSystem.run(cmd.toList(), TIMEOUT_MS)?.takeIf { it.exitCode == 0 }?.output

    /** `AccentColor    REG_DWORD    0xffd77800`: the DWORD holds A, B, G, R from the high byte down. */
    internal fun parseWindows(out: String): Color? {
        val v = Regex("AccentColor\\s+REG_DWORD\\s+0x([0-9a-fA-F]+)").find(out)
            ?.groupValues?.get(1)?.toLong(16) ?: return null
        return rgb(((v and 0xFF) shl 16 or (v and 0xFF00) or (v shr 16 and 0xFF)).toInt())
    }

    private fun windows(): Color? =
        output("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\DWM", "/v", "AccentColor")?.let(::parseWindows)

    private fun gnome(): Color? =
        output("gsettings", "get", "org.gnome.desktop.interface", "accent-color")
            ?.trim()?.trim('\'')?.let { gnomeAccents[it] }?.let(::rgb)

    /** `AccentColor=r,g,b` in the [General] group of ~/.config/kdeglobals. */
    internal fun parseKde(text: String): Color? {
        val parts = text.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("AccentColor=") }
            ?.substringAfter('=')?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
            ?: return null
        if (parts.size < 3) return null
        return rgb((parts[0] shl 16) or (parts[1] shl 8) or parts[2])
    }

    private fun kde(): Color? {
        val home = System.getenv("XDG_CONFIG_HOME") ?: (System.getProperty("user.home") + "/.config")
        val file = File(home, "kdeglobals")
        return if (file.isFile) parseKde(file.readText()) else null
    }

    private fun rgb(rgb: Int) = Color(0xFF000000.toInt() or rgb)
}
