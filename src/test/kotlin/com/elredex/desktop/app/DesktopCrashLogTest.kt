package com.elredex.desktop.app

import java.io.File
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopCrashLogTest {
    @Test
    fun uncaughtExceptionIsStoredAndCanBeDeleted(@TempDir dir: File) {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            DesktopCrashLog.install(dir, "9.9")
            Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
            val log = DesktopCrashLog.current!!
            val report = log.read()!!
            assertTrue("Thread: worker" in report && "IllegalStateException: boom" in report && "9.9" in report, report)
            log.delete()
            assertNull(log.read())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
