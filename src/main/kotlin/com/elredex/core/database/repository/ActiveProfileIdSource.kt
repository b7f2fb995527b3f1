package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow

/** The id of the active profile; per-profile queries follow it. */
interface ActiveProfileIdSource {
    val activeProfileId: Flow<Long>
}
