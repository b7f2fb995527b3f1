package com.elredex.core.data.source

import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.SourceCredentials
import com.elredex.core.model.SourceConfig

/**
 * Stores sources with their login split off: the database row keeps no username or password,
 * those go to [secureStorage] under the source id.
 */
class SourceSecrets(
    private val sources: SourceRepository,
    private val secureStorage: SecureStorage,
) {
    /** Adds [config] and returns the new source id. */
    suspend fun add(config: SourceConfig): Long {
        val id = sources.add(config)
        secureStorage.setCredentials(id, config.credentials())
        return id
    }

    /** Updates the stored source [config] (by its id) and its login. */
    suspend fun update(config: SourceConfig) {
        sources.update(config)
        secureStorage.setCredentials(config.id, config.credentials())
    }

    /** [source] with its login from the secure store filled in. */
    suspend fun full(source: SourceConfig): SourceConfig {
        val login = secureStorage.credentials(source.id) ?: return source
        return source.copy(username = login.username, password = login.password)
    }

    private fun SourceConfig.credentials(): SourceCredentials? =
        if (username.isNullOrEmpty() && password.isNullOrEmpty()) null else SourceCredentials(username, password)
}
