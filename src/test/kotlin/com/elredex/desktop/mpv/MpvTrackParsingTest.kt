/*
 * Checks MpvTrackParsing on JSON arrays of tracks and audio devices. It covers skipped entries,
 * the label format, fallbacks for empty fields, and the placement of the auto device.
 */
package com.elredex.desktop.mpv

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MpvTrackParsingTest {
    @Test
    fun trackListIsParsedAndLabelled() {
        val tracks = MpvTrackParsing.parseTrackList(
            """[{"id":1,"type":"video","codec":"h264","selected":true},
                {"id":2,"type":"audio","lang":"eng","title":"English","codec":"truehd","default":true,"external":true},
                {"id":3,"type":"sub","lang":"","title":""},
                {"type":"sub"}]""",
        )
        // The last entry has no id and is dropped, leaving three tracks.
        assertEquals(listOf(1, 2, 3), tracks.map { it.id })
        // The label uppercases the language and adds the title after a dash. The codec and each
        // set flag follow in brackets, using the three words passed in for forced, default and
        // external.
        assertEquals("ENG – English (truehd · default, external)", tracks[1].label("forced", "default", "external"))
        // With an empty language and title, the label falls back to # plus the id.
        assertEquals("#3", tracks[2].label("forced", "default", "external"))
        // Malformed JSON yields an empty list instead of an exception.
        assertEquals(emptyList<MpvTrack>(), MpvTrackParsing.parseTrackList("{not json"))
    }

    @Test
    fun audioDevicesAlwaysStartWithAuto() {
        val devices = MpvTrackParsing.parseAudioDevices(
            """[{"name":"alsa/hdmi","description":""},{"name":"auto","description":"Autoselect device"}]""",
        )
        // auto is moved to the front although it is listed last, and the empty description of
        // alsa/hdmi falls back to its name.
        assertEquals(listOf("auto", "alsa/hdmi"), devices.map { it.name })
        assertEquals(listOf("Autoselect device", "alsa/hdmi"), devices.map { it.description })
        // Even a null input yields the auto entry.
        assertEquals(listOf("auto"), MpvTrackParsing.parseAudioDevices(null).map { it.name })
    }
}
