/*
 * Reads HLS playlists as plain text, one line at a time. The detection helpers decide whether a
 * body, URL or content type is HLS. parseMaster collects variants and alternate renditions, and
 * pickVariant and pickAudio then choose one variant and its audio track. parseMedia turns a media
 * playlist into segments, carrying the current key, init map, sequence number and pending byte
 * range from tag lines forward to the next URI line. Relative URIs resolve against the playlist
 * URL, and malformed values or unsupported encryption raise HlsException.
 */
package com.elredex.desktop.app

import okhttp3.HttpUrl

// AES-128 mit KEYFORMAT "identity" wird unterstuetzt; andere Verschluesselungen
// werden als DRM gemeldet.
internal object HlsParser {
    /**
     * Skips a leading byte-order mark and whitespace first, so a body starting with a BOM and
     * blank lines before #EXTM3U still counts as HLS.
     */
    fun looksLikeHls(text: String): Boolean =
        text.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U")

    /**
     * Query and fragment are cut off before the case-insensitive suffix check, so "a/B.M3U8?t=1"
     * matches.
     */
    fun isHlsUrl(url: String): Boolean =
        url.substringBefore('?').substringBefore('#').lowercase().endsWith(".m3u8")

    fun isHlsContentType(type: String?): Boolean =
        (type ?: "").lowercase().contains("mpegurl")

    fun isMaster(text: String): Boolean = text.contains("#EXT-X-STREAM-INF")

    /**
     * Quoted values are matched as a whole, so commas inside quotes such as CODECS="a,b" do not
     * split the attribute; a repeated name keeps its last value.
     */
    internal fun attrs(s: String): Map<String, String> =
        ATTR.findAll(s).associate { it.groupValues[1] to it.groupValues[2].trim().removeSurrounding("\"") }

    private fun resolve(base: HttpUrl, ref: String): String {
        return base.resolve(ref)?.toString() ?: throw HlsException(HlsFailure.INVALID, "Ungueltige URL in Playlist")
    }

    fun parseMaster(text: String, base: HttpUrl): HlsMaster {
        val variants = mutableListOf<HlsVariant>()
        val renditions = mutableListOf<HlsRendition>()
        // Attributes of the latest STREAM-INF tag, waiting for the URI line that follows it.
        var pending: Map<String, String>? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-STREAM-INF:") -> pending = attrs(line.substringAfter(':'))
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val a = attrs(line.substringAfter(':'))
                    renditions += HlsRendition(
                        type = (a["TYPE"] ?: "").uppercase(),
                        groupId = a["GROUP-ID"] ?: "",
                        url = a["URI"]?.let { resolve(base, it) },
                        default = a["DEFAULT"].equals("YES", true),
                        autoselect = a["AUTOSELECT"].equals("YES", true),
                        language = a["LANGUAGE"],
                    )
                }
                // A URI line with no preceding STREAM-INF is ignored; pending is cleared after
                // every URI line so one tag describes only one variant.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    pending?.let { a ->
                        val height = a["RESOLUTION"]?.let { it.substringAfter('x', "").toIntOrNull() } ?: 0
                        // BANDWIDTH wins over AVERAGE-BANDWIDTH; 0 when neither parses.
                        val bandwidth = a["BANDWIDTH"]?.toLongOrNull() ?: a["AVERAGE-BANDWIDTH"]?.toLongOrNull() ?: 0L
                        variants += HlsVariant(resolve(base, line), bandwidth, height, a["AUDIO"])
                    }
                    pending = null
                }
            }
        }
        return HlsMaster(variants, renditions)
    }

    /** Hoechste verfuegbare Variante: Bandbreite, dann Hoehe. */
    fun pickVariant(variants: List<HlsVariant>, maxHeight: Int? = null): HlsVariant? {
        if (variants.isEmpty()) return null
        // Mit Limit zaehlen Varianten bis maxHeight sowie solche ohne bekannte Aufloesung.
        if (maxHeight != null) {
            // Heights 1080, 720 and 0 with maxHeight 720 keep 720 and 0, and the highest bandwidth
            // among those wins.
            val fitting = variants.filter { it.height == 0 || it.height in 1..maxHeight }
            return if (fitting.isNotEmpty()) {
                // Bandwidth decides first; height only breaks ties.
                fitting.maxWith(compareBy({ it.bandwidth }, { it.height }))
            } else {
                // Keine passende Variante: die kleinste.
                variants.minWith(compareBy({ it.bandwidth }, { it.height }))
            }
        }
        return variants.maxWith(compareBy({ it.bandwidth }, { it.height }))
    }

    fun pickAudio(master: HlsMaster, variant: HlsVariant): HlsRendition? {
        // A variant without an AUDIO group gets no separate audio track.
        val group = variant.audioGroup ?: return null
        // Renditions without URI are left out, since there is nothing separate to fetch for them.
        val candidates = master.renditions.filter { it.type == "AUDIO" && it.groupId == group && it.url != null }
        // Preference: DEFAULT=YES, then AUTOSELECT=YES, then the first listed.
        return candidates.firstOrNull { it.default }
            ?: candidates.firstOrNull { it.autoselect }
            ?: candidates.firstOrNull()
    }

    private fun parseIv(value: String?): ByteArray? {
        if (value == null) return null
        val v = value.removePrefix("0x").removePrefix("0X")
        // Nur Hexziffern, hoechstens 32 Stellen; kuerzere Werte werden links mit Nullen aufgefuellt.
        if (v.isEmpty() || v.length > 32 || !v.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            throw HlsException(HlsFailure.INVALID, "Ungueltiger IV")
        }
        // "0x1A" pads to thirty zeros plus "1A", so bytes 0 to 14 are zero and byte 15 is 0x1A.
        val normalized = v.padStart(32, '0')
        return ByteArray(16) { normalized.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Sequence 5 yields fifteen zero bytes followed by 0x05; the first 8 bytes always stay zero.
     */
    fun ivFromSequence(sequence: Long): ByteArray = ByteArray(16).also { iv ->
        // Big-Endian-Sequenznummer in den letzten 8 Bytes.
        for (i in 0..7) iv[15 - i] = ((sequence ushr (8 * i)) and 0xFF).toByte()
    }

    /**
     * "1000@500" gives 1000 to 500, "1000" gives 1000 to null; a non-numeric offset also becomes
     * null.
     */
    private fun parseRange(value: String): Pair<Long, Long?> {
        val len = value.substringBefore('@').toLongOrNull() ?: throw HlsException(HlsFailure.INVALID, "Ungueltige BYTERANGE")
        val off = value.substringAfter('@', "").toLongOrNull()
        return len to off
    }

    fun parseMedia(text: String, base: HttpUrl): HlsMediaPlaylist {
        val segments = mutableListOf<HlsSegment>()
        // Starts at EXT-X-MEDIA-SEQUENCE (0 if missing or not a number) and rises by one per
        // segment.
        var sequence = 0L
        var playlistType: String? = null
        var ended = false
        var key: HlsKey? = null
        var map: HlsMap? = null
        var pendingRange: Pair<Long, Long?>? = null
        // End offset of the last ranged segment per URL, used for ranges that omit their offset.
        val lastEndByUrl = HashMap<String, Long>()

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    sequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                line.startsWith("#EXT-X-PLAYLIST-TYPE:") ->
                    playlistType = line.substringAfter(':').trim().uppercase()
                line.startsWith("#EXT-X-ENDLIST") -> ended = true
                line.startsWith("#EXT-X-KEY:") -> {
                    val a = attrs(line.substringAfter(':'))
                    when (a["METHOD"]?.uppercase()) {
                        "NONE" -> key = null
                        "AES-128" -> {
                            // A missing KEYFORMAT counts as identity.
                            val format = a["KEYFORMAT"] ?: "identity"
                            if (!format.equals("identity", true)) {
                                throw HlsException(HlsFailure.DRM, "DRM-Schluesselformat $format")
                            }
                            // The key applies to every following segment until the next KEY tag; a
                            // missing IV stays null.
                            key = HlsKey(a["URI"]?.let { resolve(base, it) } ?: throw HlsException(HlsFailure.INVALID, "Schluessel ohne URI"), parseIv(a["IV"]))
                        }
                        else -> throw HlsException(HlsFailure.DRM, "Verschluesselung ${a["METHOD"]}")
                    }
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    val a = attrs(line.substringAfter(':'))
                    val uri = a["URI"] ?: throw HlsException(HlsFailure.INVALID, "MAP ohne URI")
                    val range = a["BYTERANGE"]?.let { parseRange(it) }
                    // The map snapshots the key active at this point and applies to later segments
                    // until the next MAP tag; a range without offset starts at 0.
                    map = HlsMap(
                        url = resolve(base, uri),
                        length = range?.first,
                        offset = range?.let { it.second ?: 0L },
                        keyUrl = key?.url,
                        keyIv = key?.iv,
                    )
                }
                // Applies only to the next URI line and is then cleared.
                line.startsWith("#EXT-X-BYTERANGE:") -> pendingRange = parseRange(line.substringAfter(':').trim())
                line.isNotEmpty() && !line.startsWith("#") -> {
                    val url = resolve(base, line)
                    val range = pendingRange
                    // Ohne Offset schliesst der Bereich an das vorige Ende derselben URL an.
                    val offset = range?.let { it.second ?: lastEndByUrl[url] ?: 0L }
                    segments += HlsSegment(
                        url = url,
                        length = range?.first,
                        offset = offset,
                        sequence = sequence,
                        key = key,
                        map = map,
                    )
                    if (range != null && offset != null) lastEndByUrl[url] = offset + range.first
                    // Segments without a byte range advance the sequence too.
                    sequence++
                    pendingRange = null
                }
            }
        }
        // ended is true only if EXT-X-ENDLIST appeared; playlistType is null when the tag is
        // absent.
        return HlsMediaPlaylist(segments, ended, playlistType)
    }

    /**
     * Name is uppercase letters, digits and hyphens; value is a quoted string or everything up to
     * the next comma.
     */
    private val ATTR = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")
}
