/*
 * Holds segment counts and byte counts, done and estimated, as one value.
 */
package com.elredex.desktop.app

class HlsProgress(
    val segmentsDone: Int,
    val segmentsTotal: Int,
    val bytes: Long,
    val estimatedTotal: Long,
)
