package com.elredex.core.model

/** Which categories the active profile must not see. */
object ProfileFilter {
    /**
     * The locked ids are hidden for a kids [profile] always, and otherwise while [hideLocked] is on
     * and the session has not [unlocked] them with the PIN.
     */
    fun hiddenCategoryIds(
        lockedIds: Set<Long>,
        profile: Profile?,
        hideLocked: Boolean,
        unlocked: Boolean,
    ): Set<Long> =
        if (profile?.isKids == true || (hideLocked && !unlocked)) lockedIds else emptySet()
}
