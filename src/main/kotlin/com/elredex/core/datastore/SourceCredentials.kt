package com.elredex.core.datastore

import kotlinx.serialization.Serializable

/** The login of one source, kept in [SecureStorage] and never in the database. */
@Serializable
data class SourceCredentials(
    val username: String? = null,
    val password: String? = null,
)
