package com.elredex.desktop.ui

import com.elredex.core.model.ProgressType

/** Cible de reprise de lecture d'un contenu. */
data class ProgressTarget(
    val contentKey: String,
    val type: ProgressType,
    val itemId: Long,
    val posterUrl: String?,
    val persistentUrl: String,
)
