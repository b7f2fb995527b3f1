package com.elredex.core.model

/** State of a download. The names are stored in the downloads index and read back by name. */
enum class DownloadState { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
