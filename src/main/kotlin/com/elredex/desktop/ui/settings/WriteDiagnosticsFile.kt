package com.elredex.desktop.ui.settings

import java.io.File

/** Write [text] to [target] as UTF-8; returns whether the write succeeded. */
internal fun writeDiagnosticsFile(target: File, text: String): Boolean =
    runCatching { target.writeText(text, Charsets.UTF_8) }.isSuccess
