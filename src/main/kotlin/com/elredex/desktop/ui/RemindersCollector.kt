package com.elredex.desktop.ui

import com.elredex.core.datastore.UserPreferences
import kotlinx.coroutines.flow.FlowCollector

/** Flow.map collector: emits `remindersEnabled` of each upstream
 *  [UserPreferences] downstream. */
internal class RemindersCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        // Emits on every upstream value, even when remindersEnabled has not changed.
        downstream.emit(value.remindersEnabled)
    }
}
