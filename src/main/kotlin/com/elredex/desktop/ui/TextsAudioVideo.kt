/*
 * Supplies the labels and hint texts of the audio, picture and subtitle settings page and of the
 * track selection as extension properties on Texts. Each getter passes a German string first and
 * an English string second to t. Because these are get() properties rather than stored values, the
 * call runs again on every access and nothing is cached here. Only avProfileName takes an
 * argument, mapping a QualityProfile to its label, while avNormDyn and avNormLoud return fixed
 * strings without calling t.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.QualityProfile

// Audio, Bild, Untertitel – Texte der Audio/Video-Einstellungsseite (DE/EN).

internal val Texts.avTitle: String get() = t("Audio, Bild & Untertitel", "Audio, picture & subtitles")
internal val Texts.avSummary: String
    get() = t("Audioausgabe, Passthrough, Bildverarbeitung, Untertitel und Qualitätsprofile", "Audio output, passthrough, picture processing, subtitles and quality profiles")

internal val Texts.avProfile: String get() = t("Qualitätsprofil", "Quality profile")
/**
 * This wording tells the user that settings not on Auto win over the chosen profile, so if that
 * precedence ever changes, both language variants have to be rewritten together.
 */
internal val Texts.avProfileHint: String
    get() = t(
        "Ein Profil setzt eine feste Optionsmenge. Einstellungen unten, die nicht auf „Auto“ stehen, haben Vorrang vor dem Profil.",
        "A profile applies a fixed set of options. Settings below that are not on “Auto” take precedence over the profile."
    )

/**
 * The when is used as an expression over the enum without an else branch, so Kotlin requires it to
 * be exhaustive: adding a new QualityProfile constant stops compilation until a label is added
 * here.
 */
internal fun Texts.avProfileName(p: QualityProfile): String = when (p) {
    QualityProfile.AUTO -> t("Auto", "Auto")
    QualityProfile.MAX_QUALITY -> t("Maximale Qualität", "Maximum quality")
    QualityProfile.CINEMA -> t("Kino", "Cinema")
    QualityProfile.LIVE_SPORT -> t("Live/Sport (geringe Latenz)", "Live/sport (low latency)")
    QualityProfile.POWER_SAVING -> t("Energiesparen", "Power saving")
    QualityProfile.COMPATIBILITY -> t("Kompatibilität", "Compatibility")
}

internal val Texts.avAudio: String get() = t("Audio", "Audio")
internal val Texts.avDevice: String get() = t("Audio-Gerät", "Audio device")
internal val Texts.avDeviceLoading: String get() = t("Geräte werden gesucht …", "Searching for devices …")
/**
 * The hint explains silent playback as a missing selected device and points to Auto, so it is the
 * only guidance the user gets for that case.
 */
internal val Texts.avDeviceHint: String
    get() = t(
        "Wird beim nächsten Start der Wiedergabe bzw. sofort in laufenden Playern übernommen. Fehlt das gewählte Gerät, bleibt der Ton stumm – dann „Auto“ wählen.",
        "Applied immediately in running players and on the next playback start. If the selected device is missing, audio stays silent – choose “Auto” then."
    )
internal val Texts.avPassthrough: String get() = t("Passthrough (S/PDIF/HDMI)", "Passthrough (S/PDIF/HDMI)")
internal val Texts.avPassthroughHint: String
    get() = t(
        "Nur mit AVR/HDMI-Empfänger. Bei aktivem Passthrough sind Lautstärke, Normalisierung und Nachtmodus wirkungslos.",
        "Only with an AVR/HDMI receiver. With passthrough active, volume, normalisation and night mode have no effect."
    )
internal val Texts.avExclusive: String get() = t("Exklusiver Modus (WASAPI)", "Exclusive mode (WASAPI)")
/**
 * The Windows-only restriction lives only in this text; nothing in this property checks the
 * platform.
 */
internal val Texts.avExclusiveHint: String
    get() = t("Nur Windows. Gibt das Gerät exklusiv an ElreDex.", "Windows only. Gives ElreDex exclusive access to the device.")
internal val Texts.avNormalization: String get() = t("Lautstärke-Normalisierung", "Loudness normalisation")
internal val Texts.avNormOff: String get() = t("Aus", "Off")
/**
 * Both normalisation modes return the same literal in every language because dynaudnorm and
 * loudnorm are the names of FFmpeg audio filters and stay untranslated.
 */
internal val Texts.avNormDyn: String get() = "dynaudnorm"
internal val Texts.avNormLoud: String get() = "loudnorm"
internal val Texts.avDialog: String get() = t("Dialog-Verstärkung", "Dialogue boost")
/**
 * The figures appear in both strings, with a decimal comma in German and a point in English, so a
 * changed boost value has to be edited in both.
 */
internal val Texts.avDialogHint: String
    get() = t(
        "Hebt das Sprachband (ca. 2,5 kHz, +4 dB) an; unabhängig vom Kanal-Layout.",
        "Raises the speech band (about 2.5 kHz, +4 dB); independent of the channel layout."
    )
internal val Texts.avChannels: String get() = t("Kanal-Layout / Downmix", "Channel layout / downmix")
/**
 * Kept separate from the AUTO branch of avProfileName, so the two Auto labels can be changed
 * independently even though they are identical now.
 */
internal val Texts.avAuto: String get() = t("Auto", "Auto")

internal val Texts.avVideo: String get() = t("Bild", "Picture")
internal val Texts.avDeinterlace: String get() = t("Deinterlacing", "Deinterlacing")
internal val Texts.avOn: String get() = t("An", "On")
/**
 * Holds the same words as avNormOff and avTrackNone, but each is its own property, so editing one
 * leaves the others unchanged.
 */
internal val Texts.avOff: String get() = t("Aus", "Off")
internal val Texts.avToneMapping: String get() = t("Tone-Mapping (HDR → SDR)", "Tone mapping (HDR → SDR)")
internal val Texts.avHdrHint: String get() = t("HDR-Ausgabe melden (target-colorspace-hint)", "Signal HDR output (target-colorspace-hint)")
/**
 * The option name target-colorspace-hint in avHdrHint is left untranslated in both languages so it
 * matches the mpv option it names.
 */
internal val Texts.avHdrHintInfo: String
    get() = t(
        "Hardwareabhängig und nicht verifiziert; wirkt nur mit nativer GPU-Ausgabe und HDR-fähigem Bildschirm.",
        "Hardware dependent and unverified; only effective with native GPU output and an HDR-capable display."
    )

internal val Texts.avSubtitles: String get() = t("Untertitel", "Subtitles")
internal val Texts.avSubPos: String get() = t("Untertitel-Position", "Subtitle position")
internal val Texts.avSubColor: String get() = t("Untertitel-Farbe", "Subtitle colour")
internal val Texts.avColorDefault: String get() = t("Standard", "Default")
internal val Texts.avColorWhite: String get() = t("Weiß", "White")
internal val Texts.avColorYellow: String get() = t("Gelb", "Yellow")
internal val Texts.avColorGreen: String get() = t("Grün", "Green")
internal val Texts.avColorCyan: String get() = t("Cyan", "Cyan")
internal val Texts.avCodepage: String get() = t("Kodierung externer Untertitel", "External subtitle encoding")
internal val Texts.avForcedOnly: String get() = t("Nur erzwungene Untertitel (forced)", "Forced subtitles only")
/**
 * The option name sub-forced-events-only stays untranslated, and the closing sentence refers to
 * the section titled by avSubtitles, so renaming that label should update this text too.
 */
internal val Texts.avForcedInfo: String
    get() = t(
        "Setzt sub-forced-events-only: zeigt nur als „forced“ markierte Ereignisse (z. B. fremdsprachige Passagen). Größe, Hintergrund und Umriss stehen unter „Untertitel“.",
        "Sets sub-forced-events-only: shows only events marked “forced” (e.g. foreign-language passages). Size, background and outline are under “Subtitles”."
    )

internal val Texts.avTracksAudio: String get() = t("Tonspur", "Audio track")
internal val Texts.avTracksSubs: String get() = t("Untertitel", "Subtitles")
internal val Texts.avTrackNone: String get() = t("Aus", "Off")
internal val Texts.avTrackForced: String get() = t("erzwungen", "forced")
/**
 * The German value is capitalised while the English one is lowercase, unlike avTrackForced and
 * avTrackExternal, which are lowercase in both.
 */
internal val Texts.avTrackDefault: String get() = t("Standard", "default")
internal val Texts.avTrackExternal: String get() = t("extern", "external")
internal val Texts.avLoadSubFile: String get() = t("Untertiteldatei laden …", "Load subtitle file …")
internal val Texts.avSubDelay: String get() = t("Versatz", "Delay")
internal val Texts.avTracksButton: String get() = t("Spuren", "Tracks")
internal val Texts.avTracksNone: String get() = t("Keine Spuren verfügbar", "No tracks available")
internal val Texts.avClose: String get() = t("Schließen", "Close")
