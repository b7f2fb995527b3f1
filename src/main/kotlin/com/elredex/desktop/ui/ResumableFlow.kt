/*
 * Flow view of a source of progress lists that routes every emitted list through
 * ResumableCollector.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.WatchProgress

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ResumableFlow(private val source: Flow<List<WatchProgress>>) : Flow<List<WatchProgress>> {
    override suspend fun collect(collector: FlowCollector<List<WatchProgress>>) {
        // Each collect call starts a separate collection of source.
        source.collect(ResumableCollector(collector))
    }
}
