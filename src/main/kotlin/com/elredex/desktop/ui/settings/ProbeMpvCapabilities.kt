package com.elredex.desktop.ui.settings

import com.elredex.desktop.diag.MpvCapabilities
import com.elredex.desktop.diag.SystemDiagnostics

/** Resolve mpv and report its capability flags. */
internal fun probeMpvCapabilities(): MpvCapabilities = SystemDiagnostics.probeMpv()
