package com.elredex.desktop.app

import java.io.File

/**
 * Der lokal gespeicherte letzte Absturzbericht: eine Textdatei im Datenverzeichnis,
 * geschrieben von [DesktopCrashReportFormatter] bei einer nicht abgefangenen Exception.
 * Er wird nie hochgeladen.
 */
class DesktopCrashLog(private val file: File) {

    /** The stored report, or null when there is none or it cannot be read. */
    fun read(): String? = runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull()

    fun delete() {
        file.delete()
    }

    // A newer crash replaces the older report.
    private fun write(throwable: Throwable, threadName: String, version: String) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(
                DesktopCrashReportFormatter.format(throwable, threadName, version, System.currentTimeMillis(), fatal = true),
            )
        }
    }

    companion object {
        private const val FILE_NAME = "crash-report.txt"

        /** The log of this run; null until [install] ran. */
        @Volatile
        var current: DesktopCrashLog? = null
            private set

        /**
         * Stores a report for every uncaught exception under [dataDir], then hands the exception
         * on to the handler that was installed before.
         */
        fun install(dataDir: File, version: String) {
            val log = DesktopCrashLog(File(dataDir, FILE_NAME))
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                log.write(e, thread.name, version)
                if (previous != null) previous.uncaughtException(thread, e) else e.printStackTrace()
            }
            current = log
        }
    }
}
