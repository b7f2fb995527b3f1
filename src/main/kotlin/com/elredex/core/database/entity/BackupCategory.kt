package com.elredex.core.database.entity

import com.elredex.core.model.ContentKind
import kotlinx.serialization.Serializable

/**
 * The user's changes to one category (name, hidden, locked, order). Categories come back with the
 * next sync, so they are found again by source, kind and the provider's [name].
 */
@Serializable
data class BackupCategory(
    val sourceId: Long,
    val kind: ContentKind,
    val name: String,
    val customName: String? = null,
    val hidden: Boolean = false,
    val locked: Boolean = false,
    val sortOrder: Int = 0,
)
