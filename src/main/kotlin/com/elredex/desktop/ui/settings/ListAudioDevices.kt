package com.elredex.desktop.ui.settings

import com.elredex.desktop.mpv.AudioDevice
import com.elredex.desktop.mpv.AudioDevices
import com.elredex.desktop.mpv.LibMpv

/**
 * Lists the audio output devices known to [lib].
 */
suspend fun listAudioDevices(lib: LibMpv): List<AudioDevice> = AudioDevices.list(lib)
