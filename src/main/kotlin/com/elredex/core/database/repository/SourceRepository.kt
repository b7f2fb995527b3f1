package com.elredex.core.database.repository

import com.elredex.core.database.SourceDao
import com.elredex.core.model.SourceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** The configured sources. Their credentials are kept apart, see SourceSecrets. */
class SourceRepository(private val sourceDao: SourceDao) {
    fun sources(): Flow<List<SourceConfig>> = sourceDao.observeAll()

    suspend fun enabledSources(): List<SourceConfig> = io { sourceDao.enabled() }

    suspend fun get(id: Long): SourceConfig? = io { sourceDao.get(id) }

    /** Stores a new source without its credentials and returns its id. */
    suspend fun add(source: SourceConfig): Long = io { sourceDao.insert(source.copy(username = null, password = null)) }

    /** Updates a stored source without its credentials. */
    suspend fun update(source: SourceConfig) = io { sourceDao.update(source.copy(username = null, password = null)) }

    suspend fun setLastSynced(id: Long, atMs: Long) = io { sourceDao.setLastSynced(id, atMs) }

    /** Deletes the source with all of its content. */
    suspend fun delete(id: Long) = io { sourceDao.delete(id) }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
