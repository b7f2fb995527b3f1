/*
 * Turns the nullable active source id into the DAOs' 0-for-all key.
 */
package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The DAOs take 0 for "all sources".

internal fun ActiveSourceIdSource.ids(): Flow<Long> = activeSourceId.map { it ?: 0L }.distinctUntilChanged()

/**
 * Reads one value only and does not follow later changes.
 */
internal suspend fun ActiveSourceIdSource.current(): Long = activeSourceId.first() ?: 0L
