package com.elredex.core.data.backup

/** The result of a finished restore: [failedSyncs] restored sources could not be synced afterwards. */
data class RestoreSummary(val failedSyncs: Int)
