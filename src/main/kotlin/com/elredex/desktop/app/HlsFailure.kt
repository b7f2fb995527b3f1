package com.elredex.desktop.app

/**
 * Coarse failure class that HlsException carries alongside its message.
 */
enum class HlsFailure {
    LIVE,
    DRM,
    DISK_FULL,   // zu wenig Speicherplatz beim Schreiben
    INVALID,
    NETWORK
}
