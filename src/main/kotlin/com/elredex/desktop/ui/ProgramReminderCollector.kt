package com.elredex.desktop.ui

import com.elredex.core.model.EpgProgram
import kotlinx.coroutines.flow.FlowCollector

/** Flow.map collector: emits whether each upstream ID set contains the
 *  program's id. */
internal class ProgramReminderCollector(
    private val downstream: FlowCollector<Boolean>,
    private val program: EpgProgram,
) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        // An empty set yields false, and an unchanged result is emitted again each time.
        downstream.emit(program.id in value)
    }
}
