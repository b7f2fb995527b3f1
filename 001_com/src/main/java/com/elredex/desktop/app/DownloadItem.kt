/*
 * Holds one download's display data and derives a progress fraction, clamped to 0..1, from its
 * byte counts.
 */
package com.elredex.desktop.app

import com.elredex.core.model.DownloadState

data class DownloadItem(
    val id: String,
    val contentKey: String,
    val title: String,
    val kindLabel: String,
    val state: DownloadState,
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val fileName: String,
    val unsupported: Boolean = false,
) {
    /**
     * For example, 50 of 200 bytes gives 0.25, and an unknown total (0 or less) gives 0.
     */
    val progress: Float
        get() = if (totalBytes > 0) (bytesDownloaded.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
