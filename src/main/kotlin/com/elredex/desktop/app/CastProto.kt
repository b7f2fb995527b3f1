/*
 * Converts a CastMessage to protobuf wire bytes and back. encode writes fields 1 to 6 in a fixed
 * order, using varint for numbers and str for length-prefixed UTF-8 strings. decode reads each tag
 * with readVarint, splits it into a field number and a wire type, and moves pos past the value. It
 * keeps only the length-delimited fields 2, 3, 4 and 6, and a bad length or varint stops it with
 * IllegalArgumentException.
 */
package com.elredex.desktop.app

import java.io.ByteArrayOutputStream

/**
 * Minimaler Encoder/Decoder für Cast-Nachrichten im Protobuf-Wire-Format.
 * Geschrieben werden nur varint- und length-delimited-Felder; beim Lesen
 * werden unbekannte Felder übersprungen.
 */
internal object CastProto {

    /**
     * Wire-type codes sit in a tag's low three bits; a tag is (field shl 3) or type.
     */
    private const val TYPE_VARINT = 0
    private const val TYPE_FIXED64 = 1
    private const val TYPE_LEN = 2
    private const val TYPE_FIXED32 = 5

    /** Felder: 1 Protokollversion (varint 0), 2 source, 3 destination,
     *  4 namespace, 5 Payload-Typ (varint 0), 6 payload. */
    fun encode(msg: CastMessage): ByteArray {
        val o = ByteArrayOutputStream()
        // Feld 1: Protokollversion = 0
        o.write((1 shl 3) or TYPE_VARINT)
        // Zero encodes as the single byte 0x00, so the version field takes two bytes: 0x08 0x00.
        varint(o, 0)
        str(o, 2, msg.source)
        str(o, 3, msg.destination)
        str(o, 4, msg.namespace)
        // Feld 5: Payload-Typ = 0
        o.write((5 shl 3) or TYPE_VARINT)
        varint(o, 0)
        str(o, 6, msg.payload)
        return o.toByteArray()
    }

    fun decode(data: ByteArray): CastMessage {
        var pos = 0
        var src = ""
        var dst = ""
        var ns = ""
        var payload = ""
        while (pos < data.size) {
            val tag = readVarint(data, pos).let { pos = it.second; it.first.toInt() }
            val field = tag ushr 3
            // Example: tag byte 0x12 gives field 2 and type 2, the length-delimited source string.
            val type = tag and 0x7
            when (type) {
                // Varint fields, such as the version and the payload type, are read only to skip
                // them.
                TYPE_VARINT -> pos = readVarint(data, pos).second
                TYPE_LEN -> {
                    val (len, p2) = readVarint(data, pos).let { it.first.toInt() to it.second }
                    pos = p2
                    require(len >= 0 && pos + len <= data.size) { "Ungueltige Laenge" }
                    val s = String(data, pos, len, Charsets.UTF_8)
                    pos += len
                    when (field) {
                        2 -> src = s
                        3 -> dst = s
                        4 -> ns = s
                        // A repeated field overwrites the earlier value, and absent fields stay
                        // empty strings.
                        6 -> payload = s
                        else -> Unit
                    }
                }
                TYPE_FIXED64 -> pos += 8
                TYPE_FIXED32 -> pos += 4
                else -> error("Unbekannter Wire-Type")
            }
        }
        return CastMessage(src, dst, ns, payload)
    }

    private fun varint(out: ByteArrayOutputStream, value: Int) {
        var v = value
        while (true) {
            // Each byte carries seven bits, lowest group first, and 0x80 marks that more follow;
            // 300 becomes 0xAC 0x02.
            if ((v and 0x7f.inv()) == 0) { out.write(v); return }
            out.write((v and 0x7f) or 0x80)
            v = v ushr 7
        }
    }

    private fun str(out: ByteArrayOutputStream, field: Int, s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        out.write((field shl 3) or TYPE_LEN)
        varint(out, b.size)
        out.write(b)
    }

    private fun readVarint(data: ByteArray, start: Int): Pair<Long, Int> {
        var result = 0L
        var shift = 0
        var pos = start
        while (true) {
            // The shift cap allows at most ten bytes per varint.
            require(pos < data.size && shift < 64) { "Ungueltiges Protobuf" }
            val b = data[pos++].toInt() and 0xff
            result = result or ((b and 0x7f).toLong() shl shift)
            if ((b and 0x80) == 0) return result to pos
            shift += 7
        }
    }
}
