package com.elredex.desktop.ui.settings

/** Values of a profile being created or edited. */
internal class ProfileForm(val id: Long?, val name: String, val isKids: Boolean)
