package com.elredex.desktop.ui

import com.elredex.core.model.ProfileFilter
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Hidden categories for the active profile (locked ids, unlock state and hideLockedCategories). */
fun hiddenCategoryIds(graph: AppGraph): Flow<Set<Long>> =
    combine(
        graph.live.lockedCategoryIds(),
        graph.profiles.activeProfile,
        graph.preferences.preferences.map { it.hideLockedCategories }.distinctUntilChanged(),
        graph.lockedCategoriesUnlocked,
    ) { lockedIds, profile, hideLocked, unlocked ->
        ProfileFilter.hiddenCategoryIds(lockedIds, profile, hideLocked, unlocked)
    }.distinctUntilChanged()
