package com.elredex.desktop.ui.settings

import com.elredex.core.data.profile.ProfileResult
import com.elredex.core.model.Profile
import com.elredex.desktop.app.AppGraph

/** Deletes [target], passing the entered [pin]. */
private suspend fun deleteProfile(
    graph: AppGraph,
    target: Profile,
    pin: String,
): ProfileResult = graph.profiles.removeProfile(target.id, pin)
