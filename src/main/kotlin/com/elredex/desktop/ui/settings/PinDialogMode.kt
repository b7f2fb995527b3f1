package com.elredex.desktop.ui.settings

/** The three things the PIN dialog can be asked to do. */
internal enum class PinDialogMode { Set, Change, Remove }
