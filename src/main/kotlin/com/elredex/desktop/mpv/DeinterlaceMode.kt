package com.elredex.desktop.mpv

/** Deinterlace policy: [AUTO], [ON] or [OFF]. */
enum class DeinterlaceMode { AUTO, ON, OFF }
