package com.elredex.desktop.ui

import com.elredex.core.model.Channel
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HomeFilterTest {
    private fun channel(id: Long, category: Long?) =
        Channel(id, 1, "c$id", null, null, null, null, category, "http://x/$id", "$id", true)

    private fun progress(id: Long, positionMs: Long, completed: Boolean) =
        WatchProgress("movie:$id", ProgressType.MOVIE, id, "m$id", null, null, positionMs, 1_000, completed)

    @Test
    fun hiddenCategoriesDropOutButUncategorisedStay() {
        val kept = HomeFilter.channels(listOf(channel(1, 5), channel(2, 6), channel(3, null)), setOf(5L))
        assertEquals(listOf(2L, 3L), kept.map { it.id })
    }

    @Test
    fun onlyStartedUnfinishedItemsAreResumable() {
        val list = listOf(progress(1, 500, false), progress(2, 0, false), progress(3, 900, true))
        assertEquals(listOf(1L), HomeFilter.resumable(list).map { it.itemId })
    }
}
