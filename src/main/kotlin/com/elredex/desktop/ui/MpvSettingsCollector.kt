/*
 * Receives each PlayerSettings value a flow emits and passes it straight to
 * MpvUserDefaults.update.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.PlayerSettings
import com.elredex.desktop.mpv.MpvUserDefaults

import kotlinx.coroutines.flow.FlowCollector

internal object MpvSettingsCollector : FlowCollector<PlayerSettings> {
    override suspend fun emit(value: PlayerSettings) {
        MpvUserDefaults.update(value)
    }
}
