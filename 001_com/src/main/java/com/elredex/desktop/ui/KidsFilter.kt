package com.elredex.desktop.ui

import com.elredex.core.model.ProfileFilter
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 合并直播端锁定的类别 ID 集合与当前活动档案，经
 * [ProfileFilter.hiddenCategoryIds] 得出应隐藏的类别 ID 集合；
 * 仅在结果变化时发射。
 */
fun AppGraph.hiddenCategoryIds(): Flow<Set<Long>> =
    combine(
        live.lockedCategoryIds(),
        profiles.activeProfile,
    ) { lockedIds, activeProfile ->
        ProfileFilter.hiddenCategoryIds(lockedIds, activeProfile)
    }.distinctUntilChanged()
