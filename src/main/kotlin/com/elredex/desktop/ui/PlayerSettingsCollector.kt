/*
 * Collects player settings from a flow and passes each emitted value to MpvUserDefaults.update, in
 * the order they arrive.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.PlayerSettings
import com.elredex.desktop.mpv.MpvUserDefaults

import kotlinx.coroutines.flow.FlowCollector

private object PlayerSettingsCollector : FlowCollector<PlayerSettings> {
    override suspend fun emit(value: PlayerSettings) {
        MpvUserDefaults.update(value)
    }
}
