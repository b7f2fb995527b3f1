package com.elredex.core.network.update

/** The latest published release, with the package chosen for this machine. */
data class AvailableRelease(
    /** The tag without its leading "v", e.g. "1.4.0". */
    val version: String,
    /** The release notes; empty when there are none. */
    val notes: String,
    /** The release page. */
    val htmlUrl: String,
    /** The package for this platform; the release page when the release has none. */
    val assetUrl: String,
    /** The checksum list asset (sha256sum format); null when the release has none. */
    val sha256sumsUrl: String?,
)
