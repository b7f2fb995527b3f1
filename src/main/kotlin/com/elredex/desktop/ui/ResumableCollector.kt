/*
 * Wraps a flow collector so that each emitted progress list passes through HomeFilter.resumable
 * before reaching the wrapped collector.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.WatchProgress

import kotlinx.coroutines.flow.FlowCollector

internal class ResumableCollector(private val collector: FlowCollector<List<WatchProgress>>) : FlowCollector<List<WatchProgress>> {
    override suspend fun emit(value: List<WatchProgress>) {
        collector.emit(HomeFilter.resumable(value))
    }
}
