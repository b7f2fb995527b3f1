package com.elredex.core.data.sync

/**
 * The credential-free references the sync stores as stream and image URLs for server sources;
 * [StreamUrlResolver] and [SourceContentResolver] turn them into fetchable URLs. M3U entries keep
 * their own URLs. Stream references keep the file extension, so downloads and Cast can type them.
 */
internal object StreamRef {
    /** `xtream:live/1.ts`, `xtream:movie/2.mkv`, `xtream:series/3.mp4` (an episode), `xtream:show/4` (a series). */
    const val XTREAM = "xtream:"

    /** `plex:/library/parts/…` (a media part), `plex:show/5` (a show's rating key). */
    const val PLEX = "plex:"

    /** `mediabrowser:video/<id>.<container>`, `mediabrowser:show/<id>`. */
    const val MEDIA_BROWSER = "mediabrowser:"

    /** `stremio:movie/<id>`, `stremio:series/<video id>` (an episode), `stremio:show/<id>`. */
    const val STREMIO = "stremio:"

    /** `c0re-image:<sourceId>/<server-relative path>`: an image that needs the source's token. */
    const val IMAGE = "c0re-image:"

    /** The id in a `…show/<id>` reference, or null when [ref] is none. */
    fun showId(ref: String?, prefix: String): String? =
        ref?.takeIf { it.startsWith(prefix + "show/") }?.removePrefix(prefix + "show/")

    fun image(sourceId: Long, path: String): String = "$IMAGE$sourceId/${path.trimStart('/')}"
}
