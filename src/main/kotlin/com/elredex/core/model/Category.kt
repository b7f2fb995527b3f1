package com.elredex.core.model

/**
 * A category of live channels, movies or series. Real ids are never -1 or -2: the screens use
 * those as the "all" and "favourites" chips.
 */
data class Category(
    val id: Long,
    /** The name the provider gives. */
    val name: String,
    /** The user's rename; null when there is none. */
    val customName: String?,
    val isHidden: Boolean,
    val isLocked: Boolean,
) {
    /** The label to show: the user's rename, else the provider's name. */
    val displayName: String get() = customName ?: name
}
