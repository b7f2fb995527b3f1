/*
 * Cold flow that turns each upstream UserPreferences into its remindersEnabled flag by wrapping
 * the collector in RemindersCollector.
 */
package com.elredex.desktop.ui

import com.elredex.core.datastore.UserPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow.map result: maps [UserPreferences] → `remindersEnabled`. */
internal class RemindersEnabledFlow(
    private val flow: Flow<UserPreferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call re-collects upstream.
        flow.collect(RemindersCollector(collector))
    }
}
