/*
 * Lists the thirteen settings areas in declaration order.
 */
package com.elredex.desktop.ui.settings

/** The settings areas. */
enum class SettingsSection {
    SOURCES, CATEGORIES, EPG_SYNC, APPEARANCE, PLAYBACK, SUBTITLES,
    ADVANCED, PARENTAL, PROFILES, SERVICES, STORAGE, UPDATES, ABOUT,
}
