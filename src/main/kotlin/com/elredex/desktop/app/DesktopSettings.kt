/*
 * Keeps desktop preferences in a Properties map that is loaded from one file at construction and
 * rewritten in full by save after each property assignment. Getters read only the in-memory map
 * and fall back to a default when a key is missing or unparseable, so a missing or partial file
 * still yields usable values. Enums are stored by name, booleans as "true"/"false", and lists as
 * newline- or comma-joined strings. The playbackOptions setter also hands the new options to
 * MpvUserDefaults after writing.
 */
package com.elredex.desktop.app

import com.elredex.desktop.mpv.ChannelLayout
import com.elredex.desktop.mpv.DeinterlaceMode
import com.elredex.desktop.mpv.DesktopPlaybackOptions
import com.elredex.desktop.mpv.LoudnessNormalization
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.mpv.QualityProfile
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.mpv.ToneMappingMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Desktop-side persisted settings, kept in a single properties file in the app data directory.
 * Every setter writes the file immediately.
 */
class DesktopSettings(private val file: File = File(AppDirs.data, "desktop.properties")) {

    /**
     * Loaded once: with no file, the map starts empty and every getter returns its default. Edits
     * made to the file by anything else after construction are not seen, and the next save
     * overwrites them.
     */
    private val props = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    /**
     * valueOf throws on an unknown name, and runCatching turns that into null, so a stored "Foo"
     * reads back as Native.
     */
    var renderMode: RenderMode
        get() = props.getProperty(KEY_RENDER)?.let { runCatching { RenderMode.valueOf(it) }.getOrNull() }
            ?: RenderMode.Native
        set(value) { props.setProperty(KEY_RENDER, value.name); save() }

    /** Stored label of the remembered external player, or null when none is remembered. */
    var externalPlayerDefault: String?
        get() = props.getProperty(KEY_EXT_DEFAULT)?.ifBlank { null }
        set(value) {
            // Null removes the key so the getter yields null; a blank string is stored but also
            // reads back as null through ifBlank.
            if (value == null) props.remove(KEY_EXT_DEFAULT) else props.setProperty(KEY_EXT_DEFAULT, value)
            save()
        }

    /** Whether to offer installed external players at all (off unless stored as "true"). */
    var externalPlayerOffer: Boolean
        get() = props.getProperty(KEY_EXT_OFFER) == "true"
        set(value) { props.setProperty(KEY_EXT_OFFER, value.toString()); save() }

    /** Paths of user-registered external players, one per line; duplicates are dropped on save. */
    var externalPlayerCustomPaths: List<String>
        get() = props.getProperty(KEY_EXT_CUSTOM).orEmpty().split('\n').filter { it.isNotBlank() }
        set(value) {
            // Newline is the list separator, so entries containing one are dropped rather than
            // split; for example ["a", "a", " ", "b"] is stored as "a\nb".
            props.setProperty(KEY_EXT_CUSTOM, value.filter { it.isNotBlank() && !it.contains('\n') }.distinct().joinToString("\n"))
            save()
        }

    /**
     * Persisted playback options. Values round-trip the enums by name so an unknown stored
     * name degrades to its default instead of throwing. Saving also refreshes [MpvUserDefaults].
     */
    var playbackOptions: DesktopPlaybackOptions
        get() = DesktopPlaybackOptions(
            profile = enumOf(KEY_PROFILE, QualityProfile.AUTO),
            audioDevice = props.getProperty(KEY_AO)?.ifBlank { null } ?: "auto",
            passthrough = props.getProperty(KEY_PASSTHROUGH).orEmpty()
                .split(',').filter { it.isNotBlank() }.toSet(),
            exclusiveMode = props.getProperty(KEY_EXCLUSIVE) == "true",
            normalization = enumOf(KEY_NORMALIZATION, LoudnessNormalization.OFF),
            dialogBoost = props.getProperty(KEY_DIALOG_BOOST) == "true",
            channels = enumOf(KEY_CHANNELS, ChannelLayout.AUTO),
            deinterlace = enumOf(KEY_DEINTERLACE, DeinterlaceMode.AUTO),
            toneMapping = enumOf(KEY_TONEMAPPING, ToneMappingMode.AUTO),
            hdrOutputHint = props.getProperty(KEY_HDR_HINT) == "true",
            subtitlePosition = (props.getProperty(KEY_SUB_POS)?.toIntOrNull() ?: 100).coerceIn(0, 150),
            subtitleColor = props.getProperty(KEY_SUB_COLOR)?.ifBlank { null },
            subtitleCodepage = props.getProperty(KEY_SUB_CODEPAGE)?.ifBlank { null },
            subtitleForcedOnly = props.getProperty(KEY_SUB_FORCED) == "true",
        )
        set(value) {
            // Enums are written by name and read back through enumOf; passthrough entries are
            // comma-joined, so an entry that itself contains a comma reads back as two entries.
            props.setProperty(KEY_PROFILE, value.profile.name)
            props.setProperty(KEY_AO, value.audioDevice)
            props.setProperty(KEY_PASSTHROUGH, value.passthrough.joinToString(","))
            props.setProperty(KEY_EXCLUSIVE, value.exclusiveMode.toString())
            props.setProperty(KEY_NORMALIZATION, value.normalization.name)
            props.setProperty(KEY_DIALOG_BOOST, value.dialogBoost.toString())
            props.setProperty(KEY_CHANNELS, value.channels.name)
            props.setProperty(KEY_DEINTERLACE, value.deinterlace.name)
            props.setProperty(KEY_TONEMAPPING, value.toneMapping.name)
            props.setProperty(KEY_HDR_HINT, value.hdrOutputHint.toString())
            // Stored unclamped; the getter coerces to 0..150, so 200 reads back as 150 and a
            // non-numeric value as 100.
            props.setProperty(KEY_SUB_POS, value.subtitlePosition.toString())
            setOrRemove(KEY_SUB_COLOR, value.subtitleColor)
            setOrRemove(KEY_SUB_CODEPAGE, value.subtitleCodepage)
            props.setProperty(KEY_SUB_FORCED, value.subtitleForcedOnly.toString())
            // All fourteen keys are written with one save. If save throws, the in-memory map
            // already holds the new values but MpvUserDefaults is not updated.
            save()
            MpvUserDefaults.updateDesktop(value)
        }

    /**
     * Unlike renderMode this avoids exceptions by matching names exactly (case-sensitive); an
     * absent key or unmatched name returns default.
     */
    private inline fun <reified E : Enum<E>> enumOf(key: String, default: E): E =
        props.getProperty(key)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default

    /**
     * Removing blank values lets the getters' ifBlank null round-trip: a null or blank color
     * disappears from the file instead of being stored as empty.
     */
    private fun setOrRemove(key: String, value: String?) {
        if (value.isNullOrBlank()) props.remove(key) else props.setProperty(key, value)
    }

    /**
     * mkdirs covers the first save when the data directory does not exist yet; store then rewrites
     * the whole file with the comment as its header.
     */
    private fun save() {
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, "ElreDex desktop settings") }
    }

    private companion object {
        const val KEY_RENDER = "video.output"

        const val KEY_EXT_DEFAULT = "external.player.default"
        const val KEY_EXT_OFFER = "external.player.offer"
        const val KEY_EXT_CUSTOM = "external.player.custom"

        /**
         * Shared prefix so all playback keys group under "playback." in the file; only the
         * constants built from it are used as keys.
         */
        const val KEY_PLAY = "playback."
        const val KEY_PROFILE = KEY_PLAY + "profile"
        const val KEY_AO = KEY_PLAY + "audioDevice"
        const val KEY_PASSTHROUGH = KEY_PLAY + "passthrough"
        const val KEY_EXCLUSIVE = KEY_PLAY + "exclusive"
        const val KEY_NORMALIZATION = KEY_PLAY + "normalization"
        const val KEY_DIALOG_BOOST = KEY_PLAY + "dialogBoost"
        const val KEY_CHANNELS = KEY_PLAY + "channels"
        const val KEY_DEINTERLACE = KEY_PLAY + "deinterlace"
        const val KEY_TONEMAPPING = KEY_PLAY + "toneMapping"
        const val KEY_HDR_HINT = KEY_PLAY + "hdrHint"
        const val KEY_SUB_POS = KEY_PLAY + "subPos"
        const val KEY_SUB_COLOR = KEY_PLAY + "subColor"
        const val KEY_SUB_CODEPAGE = KEY_PLAY + "subCodepage"
        const val KEY_SUB_FORCED = KEY_PLAY + "subForced"
    }
}
