package com.elredex.desktop.app

/**
 * A Cast receiver found by mDNS; [id] is "host:port", [name] the display name.
 */
data class CastDevice(val id: String, val name: String)
