package com.elredex.desktop.ui

import com.elredex.desktop.ui.player.AudioDelayLogic
import com.elredex.desktop.mpv.MpvPlayer

// Membaca properti audio-delay mpv dan mengubahnya ke ms.
fun readAudioDelay(p: MpvPlayer): Int = AudioDelayLogic.fromMpvSeconds(p.getProperty("audio-delay"))
