/*
 * Checks HlsParser on playlist text resolved against a fixed base URL. It covers master parsing
 * with variant and audio choice, media parsing with keys, byte ranges and sequence numbers, and
 * the rejection of a SAMPLE-AES key as DRM.
 */
package com.elredex.desktop.app

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HlsParserTest {
    private val base = "http://127.0.0.1/live/master.m3u8".toHttpUrl()

    @Test
    fun masterVariantsAreResolvedAndPickedByHeightCap() {
        val master = HlsParser.parseMaster(
            """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",LANGUAGE="de",URI="audio/de.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",LANGUAGE="en",DEFAULT=YES,URI="audio/en.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO="aud"
            low.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO="aud"
            hd/high.m3u8
            """.trimIndent(),
            base,
        )
        assertEquals(listOf("http://127.0.0.1/live/low.m3u8", "http://127.0.0.1/live/hd/high.m3u8"), master.variants.map { it.url })
        // Without a cap the tallest variant, 1080, wins. With maxHeight 720 the 1080 variant is
        // excluded and 360 is left.
        assertEquals(1080, HlsParser.pickVariant(master.variants)!!.height)
        assertEquals(360, HlsParser.pickVariant(master.variants, maxHeight = 720)!!.height)
        // Nothing fits below 360: the smallest variant is taken.
        assertEquals(360, HlsParser.pickVariant(master.variants, maxHeight = 240)!!.height)
        // Both renditions belong to group aud, and the one marked DEFAULT=YES is chosen even
        // though de is listed first.
        assertEquals("en", HlsParser.pickAudio(master, master.variants[0])!!.language)
    }

    @Test
    fun mediaPlaylistCarriesKeysRangesAndSequence() {
        val media = HlsParser.parseMedia(
            """
            #EXTM3U
            #EXT-X-MEDIA-SEQUENCE:7
            #EXT-X-PLAYLIST-TYPE:VOD
            #EXT-X-KEY:METHOD=AES-128,URI="k.bin",IV=0x1A
            #EXT-X-BYTERANGE:100@0
            all.ts
            #EXT-X-BYTERANGE:50
            all.ts
            #EXT-X-KEY:METHOD=NONE
            clear.ts
            #EXT-X-ENDLIST
            """.trimIndent(),
            base,
        )
        assertTrue(media.endList)
        assertEquals("VOD", media.playlistType)
        // Numbering starts at the media-sequence value 7 and rises by one per segment, even when
        // two segments share a URL.
        assertEquals(listOf(7L, 8L, 9L), media.segments.map { it.sequence })
        // A range without an offset continues where the previous one of the same URL ended.
        assertEquals(listOf(0L, 100L, null), media.segments.map { it.offset })
        assertEquals("http://127.0.0.1/live/k.bin", media.segments[0].key!!.url)
        // IV=0x1A is widened to 16 bytes with leading zeros, so only the last byte carries 0x1A.
        assertEquals(0x1A.toByte(), media.segments[0].key!!.iv!![15])
        // METHOD=NONE clears the key, so clear.ts is downloaded unencrypted.
        assertNull(media.segments[2].key)
        // The segments are .ts files, so the playlist is not fMP4.
        assertEquals(false, media.isFmp4)
    }

    @Test
    fun foreignKeyFormatsAreReportedAsDrm() {
        val e = assertThrows<HlsException> {
            // The key URI uses a non-HTTP scheme; the method alone must lead to DRM rather than a
            // parse or network error.
            HlsParser.parseMedia("#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://x\"\nseg.ts", base)
        }
        assertEquals(HlsFailure.DRM, e.failure)
    }
}
