package com.elredex.desktop.mpv

import com.sun.jna.Pointer

/**
 * Enumerates the available audio-output devices.
 *
 * [list] briefly boots a throwaway mpv handle (no config, no video output) to read `audio-device-list`,
 * and always destroys it again.
 */
object AudioDevices {
    fun list(lib: LibMpv): List<AudioDevice> {
        // Any create failure, including a thrown library error, falls back to
        // parseAudioDevices(null) with no handle to destroy.
        val mpv: Pointer = runCatching { LibMpv.ensureCNumericLocale(); lib.mpv_create() }.getOrNull()
            ?: return MpvTrackParsing.parseAudioDevices(null)
        try {
            lib.mpv_set_option_string(mpv, "terminal", "no"); lib.mpv_set_option_string(mpv, "config", "no")
            lib.mpv_set_option_string(mpv, "vo", "null"); lib.mpv_set_option_string(mpv, "idle", "yes")
            if (lib.mpv_initialize(mpv) < 0) return MpvTrackParsing.parseAudioDevices(null)
            return MpvTrackParsing.parseAudioDevices(lib.takeString(lib.mpv_get_property_string(mpv, "audio-device-list")))
        } catch (_: Throwable) {
            return MpvTrackParsing.parseAudioDevices(null)
        } finally {
            // Runs on every return path; runCatching keeps a teardown error from replacing the
            // list already returned.
            runCatching { lib.mpv_terminate_destroy(mpv) }
        }
    }
}
