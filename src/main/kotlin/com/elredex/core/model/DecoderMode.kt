package com.elredex.core.model

/** How video is decoded. */
enum class DecoderMode { HARDWARE_PREFERRED, HARDWARE_ONLY, SOFTWARE_PREFERRED }
