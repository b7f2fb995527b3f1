package com.elredex.desktop.mpv

/** One libmpv track, parsed from the `track-list` property. */
data class MpvTrack(
    val id: Int,
    val type: String, // "audio", "sub" or "video"
    val lang: String?,
    val title: String?,
    val codec: String?,
    val forced: Boolean,
    val default: Boolean,
    val selected: Boolean,
    val external: Boolean,
) {
    /**
     * Human-readable label like "ENG – English (TrueHD · default, external)",
     * built from what mpv reports.
     *
     * [forcedText], [defaultText] and [externalText] are the already-localized
     * flag words.
     */
    fun label(
        forcedText: String,
        defaultText: String,
        externalText: String,
    ): String {
        val flags = buildList {
            if (forced) add(forcedText)
            if (default) add(defaultText)
            if (external) add(externalText)
        }
        // With neither lang nor title, the label falls back to the id, e.g. "#3".
        val main = listOfNotNull(lang?.uppercase(), title)
            .joinToString(" – ")
            .ifEmpty { "#$id" }
        val detail = listOfNotNull(codec, flags.takeIf { it.isNotEmpty() }?.joinToString(", "))
            .joinToString(" · ")
        // Parentheses are added only when there is a codec or at least one flag.
        return if (detail.isEmpty()) main else "$main ($detail)"
    }
}
