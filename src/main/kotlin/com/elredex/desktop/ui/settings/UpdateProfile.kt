package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.data.profile.ProfileResult
import com.elredex.desktop.app.AppGraph

/** Applies the edit with the entered [pin]. */
internal suspend fun updateProfile(
    graph: AppGraph,
    id: Long?,
    nameState: MutableState<String>,
    kidsState: MutableState<Boolean>,
    pin: String,
): ProfileResult =
    graph.profiles.updateProfile(
        id!!,
        nameState.value,
        kidsState.value,
        pin,
    )
