package com.elredex.desktop.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Memperbarui jam menu dengan waktu sekarang tiap detik.
suspend fun tickMenuClock(menuNow: MutableLongState) {
    // Loops until the calling coroutine is cancelled, which delay observes.
    while (true) {
        delay(1000L)
        menuNow.longValue = System.currentTimeMillis()
    }
}
