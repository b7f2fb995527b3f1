package com.elredex.core.model

/** A viewer profile; kids profiles never see locked categories. */
data class Profile(
    val id: Long,
    val name: String,
    val isKids: Boolean,
    val isDefault: Boolean,
)
