package com.elredex.desktop.ui.settings

import com.elredex.core.data.profile.ProfileResult
import com.elredex.core.model.Profile
import com.elredex.desktop.app.AppGraph

/** Switches the active profile to [profile], passing the entered [pin]. */
private suspend fun switchProfile(
    graph: AppGraph,
    profile: Profile,
    pin: String,
): ProfileResult = graph.profiles.setActiveProfile(profile.id, pin)
