package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow

/** The source the read repositories narrow to; null or 0 means all sources. */
interface ActiveSourceIdSource {
    val activeSourceId: Flow<Long?>
}
