/*
 * Builds the Audio & Video settings screen from grouped choice rows, toggles and a stepper, and
 * stores every edit at once. A local state holds a copy of the playback options, and every row
 * reads `opts.value` when it composes. Every callback goes through the local `change` helper. It
 * swaps in a new options value and then hands that same value to `settings.playbackOptions`, so
 * the screen and the stored options move together. Audio devices load on the IO dispatcher once
 * for each `lib`. Subtitle codepage choices come from the private list at the bottom.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.mpv.AudioDevice
import com.elredex.desktop.mpv.ChannelLayout
import com.elredex.desktop.mpv.DeinterlaceMode
import com.elredex.desktop.mpv.DesktopPlaybackOptions
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.LoudnessNormalization
import com.elredex.desktop.mpv.PASSTHROUGH_CODECS
import com.elredex.desktop.mpv.QualityProfile
import com.elredex.desktop.mpv.ToneMappingMode
import com.elredex.desktop.mpv.isWindows
import com.elredex.desktop.ui.avAudio
import com.elredex.desktop.ui.avAuto
import com.elredex.desktop.ui.avChannels
import com.elredex.desktop.ui.avCodepage
import com.elredex.desktop.ui.avColorCyan
import com.elredex.desktop.ui.avColorDefault
import com.elredex.desktop.ui.avColorGreen
import com.elredex.desktop.ui.avColorWhite
import com.elredex.desktop.ui.avColorYellow
import com.elredex.desktop.ui.avDevice
import com.elredex.desktop.ui.avDeviceHint
import com.elredex.desktop.ui.avDeviceLoading
import com.elredex.desktop.ui.avDeinterlace
import com.elredex.desktop.ui.avDialog
import com.elredex.desktop.ui.avDialogHint
import com.elredex.desktop.ui.avExclusive
import com.elredex.desktop.ui.avExclusiveHint
import com.elredex.desktop.ui.avForcedInfo
import com.elredex.desktop.ui.avForcedOnly
import com.elredex.desktop.ui.avHdrHint
import com.elredex.desktop.ui.avHdrHintInfo
import com.elredex.desktop.ui.avNormDyn
import com.elredex.desktop.ui.avNormLoud
import com.elredex.desktop.ui.avNormOff
import com.elredex.desktop.ui.avNormalization
import com.elredex.desktop.ui.avOff
import com.elredex.desktop.ui.avOn
import com.elredex.desktop.ui.avPassthrough
import com.elredex.desktop.ui.avPassthroughHint
import com.elredex.desktop.ui.avProfile
import com.elredex.desktop.ui.avProfileHint
import com.elredex.desktop.ui.avSubColor
import com.elredex.desktop.ui.avSubPos
import com.elredex.desktop.ui.avSubtitles
import com.elredex.desktop.ui.avToneMapping
import com.elredex.desktop.ui.avVideo
import com.elredex.desktop.ui.avProfileName

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Страница Audio & Video: звук, видео и субтитры одной колонной.
 * Изменения сразу сохраняются в настройки.
 */
@Composable
fun AudioVideoPage(
    e: SettingsEnv,
    settings: DesktopSettings,
    lib: LibMpv?,
    onBack: () -> Unit,
) {
    // `t` supplies every localized label on the page; only a few technical names further down are
    // literal strings.
    val t = e.texts
    // `remember` reads `settings.playbackOptions` only on first composition, so this page works
    // from its own copy from then on.
    val opts = remember { mutableStateOf(settings.playbackOptions) }
    // `null` means "still loading" and is kept separate from an empty list, because the device row
    // shows a loading text only for `null`.
    val devices = remember { mutableStateOf<List<AudioDevice>?>(null) }
    // The effect is keyed on `lib`, so passing a different instance restarts it and reloads the
    // devices. With no `lib`, the list becomes empty without any IO work.
    LaunchedEffect(lib) {
        devices.value = when (lib) {
            null -> emptyList()
            else -> withContext(Dispatchers.IO) { listAudioDevices(lib) }
        }
    }
    // Применяет изменение к опциям и сразу сохраняет их в настройки.
    fun change(transform: (DesktopPlaybackOptions) -> DesktopPlaybackOptions) {
        // `transform` gets the current options and returns a changed copy. Writing it to the state
        // recomposes the rows that read `opts.value`.
        opts.value = transform(opts.value)
        // The state is set first, and then that same object goes to settings, so both hold the
        // identical value after every change.
        settings.playbackOptions = opts.value
    }

    // Navigation is left to the caller through `onBack`; nothing is saved here, because edits were
    // already stored as they happened.
    GlassButton(onClick = onBack, style = GlassButtonStyle.Ghost, icon = C0reIcons.back) {
        Text(t.back)
    }

    // Every `QualityProfile` entry is offered in declaration order, paired with its localized
    // name.
    SettingsGroup(footnote = t.avProfileHint, rows = listOf(@Composable {
        ChoiceRow(
            title = t.avProfile,
            options = QualityProfile.entries.map { it to t.avProfileName(it) },
            selected = opts.value.profile,
            onSelect = { p -> change { it.copy(profile = p) } },
        )
    }))

    // Section headings are drawn with `InfoText` between groups, the same way as the video and
    // subtitle sections.
    InfoText(t.avAudio)
    SettingsGroup(footnote = t.avDeviceHint, rows = listOf(@Composable {
        val all = devices.value
        when (all) {
            null -> InfoText(t.avDeviceLoading)
            else -> {
                // Сохранённое устройство, которого нет в списке, добавляется отдельным пунктом.
                val shown = if (all.any { it.name == opts.value.audioDevice })
                    // Example: the list holds devices "a" and "b" and the saved device is "c". The
                    // options become a, b, c, with "c" using its own name as its description. When
                    // `lib` is `null` the list is empty, and the saved device is the only option.
                    all else all + AudioDevice(opts.value.audioDevice, opts.value.audioDevice)
                ChoiceRow(
                    title = t.avDevice,
                    options = shown.map { it.name to it.description },
                    selected = opts.value.audioDevice,
                    onSelect = { v -> change { it.copy(audioDevice = v) } },
                )
            }
        }
    }))

    // One toggle row is built for each entry of `PASSTHROUGH_CODECS`, with the codec upper-cased
    // as the row title.
    SettingsGroup(
        title = t.avPassthrough,
        footnote = t.avPassthroughHint,
        rows = PASSTHROUGH_CODECS.map { codec ->
            @Composable {
                GlassToggleRow(
                    title = codec.uppercase(),
                    checked = codec in opts.value.passthrough,
                    onCheckedChange = { on ->
                        change {
                            // Switching on adds the codec and switching off removes it, which
                            // builds a new collection for the copied options. The checked state
                            // then comes from membership in that collection.
                            it.copy(passthrough = if (on) it.passthrough + codec else it.passthrough - codec)
                        }
                    },
                )
            }
        },
    )

    // The exclusive-mode row is shown only when `isWindows` is true. Elsewhere the stored value is
    // kept but cannot be edited on this page.
    if (isWindows) {
        SettingsGroup(footnote = t.avExclusiveHint, rows = listOf(@Composable {
            GlassToggleRow(
                title = t.avExclusive,
                checked = opts.value.exclusiveMode,
                onCheckedChange = { v -> change { it.copy(exclusiveMode = v) } },
            )
        }))
    }

    SettingsGroup(rows = listOf(
        @Composable {
            // Three normalization modes are offered, and `OFF` is listed first.
            ChoiceRow(
                title = t.avNormalization,
                options = listOf(
                    LoudnessNormalization.OFF to t.avNormOff,
                    LoudnessNormalization.DYNAUDNORM to t.avNormDyn,
                    LoudnessNormalization.LOUDNORM to t.avNormLoud,
                ),
                selected = opts.value.normalization,
                onSelect = { v -> change { it.copy(normalization = v) } },
            )
        },
        @Composable {
            // The dialog boost toggle sits in the same group as normalization; its hint follows
            // below the group.
            GlassToggleRow(
                title = t.avDialog,
                checked = opts.value.dialogBoost,
                onCheckedChange = { v -> change { it.copy(dialogBoost = v) } },
            )
        },
    ))
    // This hint is drawn outside the group, unlike the groups that pass a footnote.
    InfoText(t.avDialogHint)

    SettingsGroup(rows = listOf(@Composable {
        // Only `AUTO` gets a localized label; the fixed layouts show literal names.
        ChoiceRow(
            title = t.avChannels,
            options = listOf(
                ChannelLayout.AUTO to t.avAuto,
                ChannelLayout.STEREO to "Stereo",
                ChannelLayout.SURROUND_5_1 to "5.1",
                ChannelLayout.SURROUND_7_1 to "7.1",
            ),
            selected = opts.value.channels,
            onSelect = { v -> change { it.copy(channels = v) } },
        )
    }))

    InfoText(t.avVideo)
    SettingsGroup(rows = listOf(
        @Composable {
            // Deinterlace offers auto, on and off as three explicit choices instead of a toggle.
            ChoiceRow(
                title = t.avDeinterlace,
                options = listOf(
                    DeinterlaceMode.AUTO to t.avAuto,
                    DeinterlaceMode.ON to t.avOn,
                    DeinterlaceMode.OFF to t.avOff,
                ),
                selected = opts.value.deinterlace,
                onSelect = { v -> change { it.copy(deinterlace = v) } },
            )
        },
        @Composable {
            // The tone-mapping algorithms keep their technical names, and only `AUTO` is
            // localized.
            ChoiceRow(
                title = t.avToneMapping,
                options = listOf(
                    ToneMappingMode.AUTO to t.avAuto,
                    ToneMappingMode.BT2390 to "bt.2390",
                    ToneMappingMode.HABLE to "hable",
                    ToneMappingMode.MOBIUS to "mobius",
                ),
                selected = opts.value.toneMapping,
                onSelect = { v -> change { it.copy(toneMapping = v) } },
            )
        },
    ))
    // The HDR output hint has its own group so that it can carry a footnote.
    SettingsGroup(footnote = t.avHdrHintInfo, rows = listOf(@Composable {
        GlassToggleRow(
            title = t.avHdrHint,
            checked = opts.value.hdrOutputHint,
            onCheckedChange = { v -> change { it.copy(hdrOutputHint = v) } },
        )
    }))

    InfoText(t.avSubtitles)
    SettingsGroup(rows = listOf(
        @Composable {
            // The stored position is an integer, and the stepper's float value is rounded before
            // saving, so 47.6 is stored as 48. The label shows the stored integer followed by a
            // percent sign.
            StepperRow(
                title = t.avSubPos,
                value = opts.value.subtitlePosition.toFloat(),
                range = 0f..100f,
                label = "${opts.value.subtitlePosition} %",
                steps = 19,
                onChange = { v -> change { o ->
                    o.copy(subtitlePosition = v.roundToInt())
                } },
            )
        },
        @Composable {
            // Colors are stored as hex RGB strings. `null` stands for the default color and is
            // matched against the stored value like any other option.
            ChoiceRow(
                title = t.avSubColor,
                options = listOf(
                    null to t.avColorDefault,
                    "#FFFFFF" to t.avColorWhite,
                    "#FFFF00" to t.avColorYellow,
                    "#00FF00" to t.avColorGreen,
                    "#00FFFF" to t.avColorCyan,
                ),
                selected = opts.value.subtitleColor,
                onSelect = { v -> change { it.copy(subtitleColor = v) } },
            )
        },
        @Composable {
            // A `null` entry in `CODEPAGES` is shown with the auto label, and every other codepage
            // is shown by its own name.
            ChoiceRow(
                title = t.avCodepage,
                options = CODEPAGES.map { cp -> cp to (cp ?: t.avAuto) },
                selected = opts.value.subtitleCodepage,
                onSelect = { v -> change { it.copy(subtitleCodepage = v) } },
            )
        },
        @Composable {
            // The forced-only toggle sits last in the subtitle group, and its explanation is drawn
            // after the group.
            GlassToggleRow(
                title = t.avForcedOnly,
                checked = opts.value.subtitleForcedOnly,
                onCheckedChange = { v -> change { it.copy(subtitleForcedOnly = v) } },
            )
        },
    ))
    // This closing info text explains the forced-only setting above it.
    InfoText(t.avForcedInfo)
}

/**
 * Кодировки субтитров; null — «авто».
 */
private val CODEPAGES = listOf(
    null, "utf-8", "cp1252", "cp1250", "cp1251", "cp1253",
    "cp1254", "iso-8859-1", "iso-8859-2", "iso-8859-5",
    "iso-8859-7", "iso-8859-9", "iso-8859-15",
)
