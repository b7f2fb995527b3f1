/*
 * Maps app-level icon names to Material icon vectors, held as plain properties of one object.
 * Screens pick an icon by its purpose, and the glyph behind a purpose can be swapped here in one
 * place. Because the values are ordinary properties, not composable lookups, they can be read from
 * non-composable code such as navigation or menu definitions.
 */
package com.elredex.core.designsystem.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's glyphs, plain values so they can also be used outside composables. */
object C0reIcons {
    val add: ImageVector = Icons.Filled.Add
    val arrowUp: ImageVector = Icons.Filled.ArrowUpward
    val arrowDown: ImageVector = Icons.Filled.ArrowDownward
    val audio: ImageVector = Icons.Filled.Audiotrack
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
     * start edge. Every other entry uses the fixed filled set.
     */
    val back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val cast: ImageVector = Icons.Filled.Cast
    val check: ImageVector = Icons.Filled.Check
    val delete: ImageVector = Icons.Filled.Delete
    val download: ImageVector = Icons.Filled.Download
    val edit: ImageVector = Icons.Filled.Edit
    /**
     * The programme guide is shown with the calendar glyph, since the icon set has no dedicated
     * guide icon.
     */
    val epg: ImageVector = Icons.Filled.DateRange
    val home: ImageVector = Icons.Filled.Home
    val info: ImageVector = Icons.Filled.Info
    val liveTv: ImageVector = Icons.Filled.LiveTv
    val lock: ImageVector = Icons.Filled.Lock
    val movie: ImageVector = Icons.Filled.Movie
    val pause: ImageVector = Icons.Filled.Pause
    val play: ImageVector = Icons.Filled.PlayArrow
    /**
     * The profile entry uses the generic person glyph.
     */
    val profile: ImageVector = Icons.Filled.Person
    /**
     * Record uses the filled circle glyph, the usual recording dot.
     */
    val record: ImageVector = Icons.Filled.FiberManualRecord
    val refresh: ImageVector = Icons.Filled.Refresh
    val search: ImageVector = Icons.Filled.Search
    /**
     * Series uses the video-library glyph, which keeps it distinct from the movie reel used for
     * single films.
     */
    val series: ImageVector = Icons.Filled.VideoLibrary
    val settings: ImageVector = Icons.Filled.Settings
    val speed: ImageVector = Icons.Filled.Speed
    val subtitles: ImageVector = Icons.Filled.Subtitles
}
