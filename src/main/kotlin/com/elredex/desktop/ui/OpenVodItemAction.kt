/*
 * Zero-argument click action that passes its bound item to onOpen.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

internal class OpenVodItemAction(
    private val onOpen: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
