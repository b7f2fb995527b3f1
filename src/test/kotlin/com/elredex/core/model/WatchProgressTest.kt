package com.elredex.core.model

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class WatchProgressTest {
    // The key is stored in the database and the downloads index; changing it orphans saved data.
    @Test
    fun `progress keys keep their persisted form`() {
        assertEquals("movie:42", WatchProgress.keyFor(ProgressType.MOVIE, 42))
        assertEquals("episode:42", WatchProgress.keyFor(ProgressType.EPISODE, 42))
    }
}
