package com.elredex.desktop.ui

import com.elredex.core.model.EpgProgram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow.map result: maps a set of IDs → whether it contains the program's id. */
internal class ProgramReminderFlow(
    private val flow: Flow<Set<Long>>,
    private val program: EpgProgram,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream separately. The program is fixed at construction, so
        // another program needs a new flow.
        flow.collect(ProgramReminderCollector(collector, program))
    }
}
