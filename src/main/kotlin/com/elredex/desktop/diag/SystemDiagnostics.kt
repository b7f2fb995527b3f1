/*
 * Gathers desktop system facts and libmpv capability data into diagnostics sections, then renders
 * them as text or JSON with the user's home path and login name masked. probeMpv fills the shared
 * cache that cachedCapabilities reads. Callers pass those capabilities into sections, exportText
 * or exportJson, and the libmpv sections are added only when they are non-null. Each fact gatherer
 * catches its own exceptions, so an unreadable source gives "?" or an empty list instead of
 * aborting the whole report.
 */
package com.elredex.desktop.diag

import com.elredex.core.common.diag.DiagnosticsFormatter
import com.elredex.core.common.diag.DiagnosticsSanitizer
import com.elredex.core.common.diag.DiagnosticsSection
import com.elredex.desktop.app.PackageDetector
import com.elredex.desktop.app.RealSystemProbe
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.mpv.RenderMode
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Desktop system facts for the diagnostics export: OS, CPU, GPU, displays, the app's
 * own render/decoder settings, plus the mpv capabilities probe. Screens read the
 * cached probe result.
 */
object SystemDiagnostics {
    /**
     * Divisor that turns byte counts into whole MiB by integer division, e.g. 2147483648 / 1048576
     * = 2048.
     */
    private const val MIB = 1024L * 1024L
    /**
     * Holds the latest probe result so it can be published from one thread and read from another
     * without locking; each probe overwrites the previous value.
     */
    private val cached = AtomicReference<MpvCapabilities?>(null)

    /** The mpv capabilities, or null if not probed yet. */
    fun cachedCapabilities(): MpvCapabilities? = cached.get()

    /** Probes libmpv and caches the result; a failure is reported in [MpvCapabilities.error]. */
    fun probeMpv(): MpvCapabilities {
        // The runCatching also covers LibMpv.load(), so a missing library ends up as an error
        // result instead of an exception. If the throwable has no message, the exception's simple
        // class name is used.
        val caps = runCatching { MpvCapabilityProbe.probe(LibMpv.load()) }
            .getOrElse { MpvCapabilities(error = it.message ?: it.javaClass.simpleName) }
        // Failed probes are cached too, so after any probe cachedCapabilities is non-null and
        // carries the error text.
        cached.set(caps)
        return caps
    }

    /** CPU model from the environment / /proc/cpuinfo; null if unknown. */
    internal fun cpuModel(): String? = System.getenv("PROCESSOR_IDENTIFIER")?.takeIf { it.isNotBlank() }
        ?: runCatching {
            // Used only when PROCESSOR_IDENTIFIER is absent or blank. Text after the first colon
            // of the first "model name" line is trimmed, so "model name : X" gives "X". A missing
            // file throws, which yields null.
            File("/proc/cpuinfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("model name") }
                    ?.substringAfter(':')?.trim()
            }
        }.getOrNull()

    /**
     * GPU identity from the Linux DRM sysfs (vendor:device PCI ids). Empty on non-Linux or
     * when sysfs is unreadable.
     */
    internal fun gpuIds(): List<String> = runCatching {
        // The regex must match the whole name, so connector entries such as card0-HDMI-A-1 are
        // skipped. Sorting is lexical, so card10 comes before card2.
        File("/sys/class/drm").listFiles { f -> f.name.matches(Regex("card\\d+")) }
            .orEmpty()
            .sortedBy { it.name }
            .mapNotNull { card ->
                val vendor = File(card, "device/vendor").takeIf { it.isFile }
                    ?.readText()?.trim() ?: return@mapNotNull null
                // Cards without a vendor file are dropped entirely. A missing device file leaves
                // the text after the colon empty.
                val device = File(card, "device/device").takeIf { it.isFile }
                    ?.readText()?.trim().orEmpty()
                "${card.name}: PCI $vendor:$device"
            }
    }.getOrElse { emptyList() }

    /** Every attached display: resolution, refresh rate and bit depth, from java.awt.GraphicsDevice. */
    private fun displays(): List<String> = runCatching {
        // A headless JVM has no screen devices to query, so it returns an empty list up front.
        if (GraphicsEnvironment.isHeadless()) emptyList()
        else GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .mapIndexed { i, d ->
                val mode = d.displayMode
                // A non-positive refresh rate means it is unknown, and is shown as "? Hz".
                val hz = mode.refreshRate.takeIf { it > 0 }?.let { "$it Hz" } ?: "? Hz"
                // A non-positive bit depth is printed as 0.
                val bits = mode.bitDepth.takeIf { it > 0 } ?: 0
                "#${i + 1}: ${mode.width}x${mode.height} @ $hz, $bits bit"
            }
    }.getOrElse { emptyList() }

    /**
     * Always returns the System, Display & GPU and App sections, in that order, then the libmpv
     * sections when caps is given. The de flag switches only the section titles to German; row
     * labels stay English.
     */
    fun sections(
        appVersion: String,
        renderMode: RenderMode,
        caps: MpvCapabilities?,
        de: Boolean,
    ): List<DiagnosticsSection> {
        val rt = Runtime.getRuntime()
        val system = DiagnosticsSection(
            localized(de, "System", "System"),
            listOf(
                "OS" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
                "Arch" to (System.getProperty("os.arch") ?: ""),
                "CPU" to (cpuModel() ?: "?"),
                "CPU cores" to rt.availableProcessors().toString(),
                "JVM" to "${System.getProperty("java.vm.name")} ${System.getProperty("java.version")}",
                "Max heap" to "${rt.maxMemory() / MIB} MiB",
            ),
        )
        // This section has no key-value rows; its third argument lists display lines followed by
        // GPU lines.
        val screen = DiagnosticsSection(
            localized(de, "Bildschirm & GPU", "Display & GPU"),
            emptyList(),
            displays() + gpuIds(),
        )
        val app = DiagnosticsSection(
            localized(de, "App", "App"),
            listOf(
                "Version" to appVersion,
                "Package" to PackageDetector.detect(RealSystemProbe).name,
                "Render mode" to renderMode.name,
                "hwdec (setting)" to (MpvUserDefaults.options["hwdec"] ?: "default"),
                "Smart reconnect" to MpvUserDefaults.smartReconnect.toString(),
                "mpv options" to MpvUserDefaults.options.entries.sortedBy { it.key }
                    .joinToString(", ") { "${it.key}=${it.value}" },
            ),
        )
        val result = mutableListOf(system, screen, app)
        // Without probed capabilities, only the three base sections are returned.
        if (caps == null) return result

        // listOfNotNull adds a row only for fields that are present, so a failed probe may show
        // just the Error row.
        result += DiagnosticsSection(
            "libmpv",
            listOfNotNull(
                caps.apiVersion?.let { "Client API" to it },
                caps.mpvVersion?.let { "mpv" to it },
                caps.ffmpegVersion?.let { "FFmpeg" to it },
                caps.hwdecInterop?.let { "hwdec interop" to it },
                caps.hwdecCurrent?.let { "hwdec current" to it },
                caps.error?.let { "Error" to it },
            ),
        )
        result += DiagnosticsSection(
            localized(de, "Hardware-Decoder (hwdec)", "Hardware decoders (hwdec)"),
            emptyList(),
            caps.hwdecChoices,
        )
        result += DiagnosticsSection(localized(de, "Decoder", "Decoders"), emptyList(), caps.decoders)
        result += DiagnosticsSection(localized(de, "Demuxer", "Demuxers"), emptyList(), caps.demuxers)
        result += DiagnosticsSection(localized(de, "Protokolle", "Protocols"), emptyList(), caps.protocols)
        result += DiagnosticsSection(localized(de, "Audiogeräte", "Audio devices"), emptyList(), caps.audioDevices)
        return result
    }

    private fun localized(de: Boolean, german: String, english: String) = if (de) german else english

    /**
     * Exports pass de = false, so titles are always English regardless of the UI language.
     */
    fun exportText(appVersion: String, renderMode: RenderMode, caps: MpvCapabilities?): String =
        DiagnosticsFormatter.toText(
            "ElreDex diagnostics",
            sections(appVersion, renderMode, caps, de = false),
            sanitizer,
        )

    fun exportJson(appVersion: String, renderMode: RenderMode, caps: MpvCapabilities?): String =
        DiagnosticsFormatter.toJson(
            "ElreDex diagnostics",
            sections(appVersion, renderMode, caps, de = false),
            sanitizer,
        )

    /** Masks the home path and login name before the report is written or copied. */
    private val sanitizer: (String) -> String = {
        DiagnosticsSanitizer.sanitize(it, System.getProperty("user.home"), System.getProperty("user.name"))
    }
}
