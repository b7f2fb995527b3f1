package com.elredex.core.model

/** A programme together with the channel that airs it. */
data class ChannelProgram(val channel: Channel, val program: EpgProgram)
