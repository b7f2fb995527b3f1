package com.elredex.desktop.ui

/**
 * 按索引取出 [items] 中的元素，并以 [key] 计算该元素的 key。
 */
class EpgGridItemKeyLookup(
private val key: (Any?) -> Any?,
private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; null elements reach key
     * unchanged.
     */
    override fun invoke(index: Int) = key(items[index])
}
