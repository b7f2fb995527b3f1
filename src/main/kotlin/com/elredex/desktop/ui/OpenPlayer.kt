/*
 * Creates the mpv player for one slot, returning a failed Result instead of throwing.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.RenderMode

/**
 * 1 スロット分のプレイヤー生成。Software 描画で作り、先頭以外のスロット (index > 0) は
 * [MpvPlayer.lowResource] として生成する。生成失敗は [Result] の失敗として返す。
 */
internal fun openPlayer(
    mpv: LibMpv,
    index: Int,
): Result<MpvPlayer> =
    runCatching {
        // Every slot renders in Software mode; only index 0 gets full resources, so index 2 yields
        // lowResource = true.
        MpvPlayer(
            lib = mpv,
            mode = RenderMode.Software,
            lowResource = index > 0,
        )
    }
