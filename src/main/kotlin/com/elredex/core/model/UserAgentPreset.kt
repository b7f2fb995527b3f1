package com.elredex.core.model

/** A named user agent offered in the picker. */
data class UserAgentPreset(val label: String, val userAgent: String)
