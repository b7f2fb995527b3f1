/*
 * Builds an MpvPlayer over the given LibMpv with RenderMode.Software and null as its third
 * argument.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.RenderMode

internal fun createPlayer(
    mpv: LibMpv,
): MpvPlayer = MpvPlayer(mpv, RenderMode.Software, null)
