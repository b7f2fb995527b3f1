package com.elredex.desktop.ui

import com.elredex.desktop.ui.settings.SettingsSection

/** 概要ページのグループ 1 つ (見出しと [SettingsSection] の一覧)。 */
internal class OverviewGroup(
    val title: Texts.() -> String?,
    val sections: List<SettingsSection>,
)
