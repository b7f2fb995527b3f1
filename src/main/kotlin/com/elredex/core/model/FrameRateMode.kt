package com.elredex.core.model

/** Whether playback adapts to the display's refresh rate. */
enum class FrameRateMode { OFF, SEAMLESS, ALWAYS }
