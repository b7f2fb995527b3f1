package com.elredex.desktop.app

import com.elredex.core.common.crash.SensitiveDataRedactor
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ElreDex Desktop: baut den Bericht-Text aus einer Exception – ein nutzerlesbarer
 * **Klartext** mit Zeitpunkt, App-Version, System und vollem Stacktrace.
 *
 * Der komplette Text läuft durch [SensitiveDataRedactor]. Anschließend wird auf
 * [MAX_LENGTH] Zeichen gekürzt.
 *
 * Reine Funktion (außer dem Lesen von [System]-Properties).
 */
internal object DesktopCrashReportFormatter {

    /** maximale Länge des finalen Berichts (nach Redaktion). */
    const val MAX_LENGTH: Int = 60_000

    /**
     * @param throwable Absturz-Ursache (oder untersuchte Exception).
     * @param threadName Name des Threads, auf dem der Fehler auftrat.
     * @param version App-Version.
     * @param timeMs Zeitpunkt (Unix-Millis), ausgegeben in UTC.
     * @param fatal true = "Absturzbericht", false = "Fehlerbericht (nicht fatal)".
     */
    fun format(
        throwable: Throwable,
        threadName: String,
        version: String,
        timeMs: Long,
        fatal: Boolean,
    ): String {
        val stackTrace = StringWriter().also { sw ->
            throwable.printStackTrace(PrintWriter(sw))
        }.toString()
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.ROOT fixes the digits, so timeMs = 0 gives "1970-01-01 00:00:00 UTC".
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timeMs))

        val text = buildString {
            appendLine("ElreDex Desktop – ${if (fatal) "Absturzbericht" else "Fehlerbericht (nicht fatal)"}")
            appendLine("Zeit: $timestamp")
            appendLine("App-Version: $version")
            appendLine("System: ${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                "(${System.getProperty("os.arch")})")
            appendLine("Java: ${System.getProperty("java.version")}")
            appendLine("Thread: $threadName")
            appendLine()
            // trimEnd drops the trailing newline that printStackTrace writes.
            append(stackTrace.trimEnd())
        }
        // Redaction runs on the full text before the cut, so sensitive values are still whole when
        // matched.
        val redacted = SensitiveDataRedactor.redact(text)
        // A 60,000-character text stays unchanged. At 60,001 characters only 60,000 are kept, plus
        // the marker, so the result can exceed MAX_LENGTH by the marker's length.
        return if (redacted.length <= MAX_LENGTH) redacted
        else redacted.take(MAX_LENGTH) + "\n… (gekürzt)"
    }
}
