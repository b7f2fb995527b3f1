package com.elredex.desktop.ui

// True once the count is positive.
private class EpgGridCountPositive : suspend (Int) -> Boolean {
    /**
     * Zero and negative counts both give false; only 1 or more passes.
     */
    override suspend fun invoke(count: Int): Boolean =
        count > 0
}
