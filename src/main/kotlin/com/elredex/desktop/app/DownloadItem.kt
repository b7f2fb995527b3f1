package com.elredex.desktop.app

import com.elredex.core.model.DownloadState

/** A row in the downloads list. Immutable. */
data class DownloadItem(
    val id: String,
    val contentKey: String,
    val title: String,
    val kindLabel: String,
    val state: DownloadState,
    val bytesDownloaded: Long,
    /** Total size in bytes, 0 when unknown. */
    val totalBytes: Long,
    val fileName: String,
    /** Whether this download can't be handled. */
    val unsupported: Boolean = false,
    /** A typed HLS capture failure; null when there isn't one. */
    val failure: HlsFailure? = null,
) {
    /** 0f..1f, or 0f when the total is unknown. */
    val progress: Float
        get() = if (totalBytes > 0L) (bytesDownloaded.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
