/*
 * Shows the player's audio and subtitle tracks as two scrolling radio columns, with a button row
 * below for loading an external subtitle file, nudging or zeroing the subtitle delay, and closing.
 * Every action calls the player first and then bumps a counter. That counter keys an effect that
 * reads the track list and the current delay back from the player on the IO dispatcher. The
 * selection and delay shown therefore come from what the player reports after a change, not from
 * what the click requested.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassRadioRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.MpvTrack
import com.elredex.desktop.mpv.MpvTrackParsing

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lowercase extensions the file picker accepts; the filter lowercases each name's last suffix
 * before looking it up here.
 */
private val SUBTITLE_EXTENSIONS = setOf("srt", "ass", "ssa", "sub", "vtt", "sup", "idx", "smi")

/**
 * Seconds added or removed per delay-button click.
 */
private const val SUB_DELAY_STEP = 0.1

/**
 * Menu de áudio/legendas/sincronismo. Lista as faixas do vídeo com
 * seleção (libmpv `aid`/`sid`), carrega legendas externas via diálogo nativo e
 * ajusta o atraso ([SUB_DELAY_STEP] por clique). Fecha pelo botão [onDismiss].
 * A lista é relida do libmpv a cada alteração, refletindo as faixas após
 * adicionar uma legenda externa.
 */
@Composable
fun PlayerTrackMenu(
    player: MpvPlayer,
    texts: Texts,
    onDismiss: () -> Unit,
) {
    // Starts empty, so until the first read finishes the audio column shows the no-tracks text and
    // only the subtitle off row appears, selected.
    var tracks by remember { mutableStateOf<List<MpvTrack>>(emptyList()) }
    // Last delay read back from the player, in seconds; only the effect writes it.
    var delay by remember { mutableStateOf(0.0) }
    // Its value means nothing; each increment just gives the effect a new key.
    var refresh by remember { mutableIntStateOf(0) }

    // Each new key cancels a read still running and starts a fresh one; the first composition runs
    // it once with key 0.
    LaunchedEffect(refresh) {
        withContext(Dispatchers.IO) {
            val list = MpvTrackParsing.parseTrackList(player.getProperty("track-list"))
            // A missing or non-numeric property reads as a delay of 0.0.
            val d = player.getProperty("sub-delay")?.toDoubleOrNull() ?: 0.0
            tracks = list
            delay = d
        }
    }

    // Types are matched exactly, so tracks of any other type, such as video, appear in neither
    // column.
    val audio = tracks.filter { it.type == "audio" }
    val subs = tracks.filter { it.type == "sub" }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = C0reTheme.spacing.s),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
        ) {
            // Each column takes half the row and scrolls on its own once its content passes 220
            // dp.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(texts.avTracksAudio, style = MaterialTheme.typography.titleSmall)
                if (audio.isEmpty()) {
                    Text(texts.avTracksNone, style = MaterialTheme.typography.bodySmall)
                }
                audio.forEach { track ->
                    GlassRadioRow(
                        label = label(texts, track),
                        selected = track.selected,
                        onClick = {
                            player.selectTrack("aid", track.id)
                            refresh++
                        },
                    )
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(texts.avTracksSubs, style = MaterialTheme.typography.titleSmall)
                // The off row counts as selected whenever no subtitle track is, including when the
                // list is empty.
                GlassRadioRow(
                    label = texts.avTrackNone,
                    selected = subs.none { it.selected },
                    onClick = {
                        player.selectTrack("sid", null)
                        refresh++
                    },
                )
                subs.forEach { track ->
                    GlassRadioRow(
                        label = label(texts, track),
                        selected = track.selected,
                        onClick = {
                            player.selectTrack("sid", track.id)
                            refresh++
                        },
                    )
                }
            }
        }

        // Wraps, so the delay buttons stay reachable in the narrow options menu.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs)) {
            GlassButton(
                onClick = {
                    val dialog =
                        FileDialog(null as Frame?, texts.avLoadSubFile, FileDialog.LOAD).apply {
                            // Keeps a name when the text after its last dot is in the set,
                            // ignoring case: "Movie.SRT" gives "srt" and passes, while a name with
                            // no dot gives "" and is hidden.
                            filenameFilter =
                                FilenameFilter { _, name ->
                                    name.substringAfterLast('.', "").lowercase(Locale.ROOT) in
                                        SUBTITLE_EXTENSIONS
                                }
                            // The dialog is modal, so this blocks the click handler until the user
                            // picks or cancels; a cancel leaves file null and nothing is loaded.
                            isVisible = true
                        }
                    val file = dialog.file
                    val dir = dialog.directory
                    dialog.dispose()
                    if (file != null && dir != null) {
                        // Joins directory and name into one path; the refresh after it makes the
                        // new external track show up in the list.
                        player.addSubtitleFile(File(dir, file).path)
                        refresh++
                    }
                },
                style = GlassButtonStyle.Ghost,
                icon = C0reIcons.subtitles,
            ) { Text(texts.avLoadSubFile) }

            GlassButton(
                onClick = {
                    player.adjustSubtitleDelay(-SUB_DELAY_STEP)
                    refresh++
                },
                style = GlassButtonStyle.Ghost,
            ) { Text(texts.t("−0,1 s", "−0.1 s")) }
            // Always shows a sign and one decimal with a dot: a delay of -0.2 reads "-0.2 s" and
            // zero reads "+0.0 s".
            Text(
                texts.avSubDelay + ": " + String.format(Locale.ROOT, "%+.1f", delay) + " s",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = C0reTheme.spacing.s),
            )
            GlassButton(
                onClick = {
                    player.adjustSubtitleDelay(SUB_DELAY_STEP)
                    refresh++
                },
                style = GlassButtonStyle.Ghost,
            ) { Text(texts.t("+0,1 s", "+0.1 s")) }
            // The label shows zero only after the refresh reads the reset value back.
            GlassButton(
                onClick = {
                    player.resetSubtitleDelay()
                    refresh++
                },
                style = GlassButtonStyle.Ghost,
            ) { Text("0") }

            GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) { Text(texts.avClose) }
        }
    }
}

/**
 * Hands the three localized tag words to the track, which builds its own label from them.
 */
private fun label(texts: Texts, track: MpvTrack): String =
    track.label(texts.avTrackForced, texts.avTrackDefault, texts.avTrackExternal)
