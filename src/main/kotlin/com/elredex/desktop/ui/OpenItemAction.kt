/*
 * Binds one item to an open callback as a no-argument action.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.VodItem

internal class OpenItemAction(
    private val onOpen: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
