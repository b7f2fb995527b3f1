package com.elredex.desktop.ui.player

import com.elredex.core.model.EpgProgram

/** Pure Now/Next selection (no UI/Compose dependency). */
object NowNext {
    /**
     * Sorts [programs] by start time and picks as `now` the last one with
     * `start ≤ nowMs < end`. `next` = the first program starting at or after `now`'s end
     * (or [nowMs] when there is no current program) and strictly after [nowMs].
     */
    fun pick(programs: List<EpgProgram>, nowMs: Long): Pair<EpgProgram?, EpgProgram?> {
        val sorted = programs.sortedBy { it.startMs }
        // On overlaps, the latest-starting program wins; end is exclusive, so a program ending at
        // nowMs is not current.
        val now = sorted.lastOrNull { it.startMs <= nowMs && it.endMs > nowMs }
        // Programs overlapping the current one are skipped.
        val next = sorted.firstOrNull { it.startMs >= (now?.endMs ?: nowMs) && it.startMs > nowMs }
        return now to next
    }
}
