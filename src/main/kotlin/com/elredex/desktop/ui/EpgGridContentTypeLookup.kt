/*
 * Turns an item list and a content-type function into a function from index to content type.
 */
package com.elredex.desktop.ui

/**
 * 按索引取出 [items] 中的元素，并以 [contentType] 计算该元素的内容类型。
 */
class EpgGridContentTypeLookup(
private val contentType: (Any?) -> Any?,
private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items makes the list lookup throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
