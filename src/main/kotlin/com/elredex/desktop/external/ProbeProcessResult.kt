package com.elredex.desktop.external

/** Result of a bounded probe process. */
data class ProbeProcessResult(val exitCode: Int, val output: String)
