package com.elredex.desktop.app

/** endList: war #EXT-X-ENDLIST vorhanden.
 * playlistType: EXT-X-PLAYLIST-TYPE (VOD/EVENT), null wenn nicht vorhanden.
 */
class HlsMediaPlaylist(val segments: List<HlsSegment>, val endList: Boolean, val playlistType: String?) {
    /**
     * fMP4-Quelle: mindestens ein Segment mit #EXT-X-MAP.
     */
    val isFmp4: Boolean get() = segments.any { it.map != null }
}
