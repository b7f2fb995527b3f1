package com.elredex.desktop.ui

/**
 * [ChannelPickerDialog] の一覧で使う既定の contentType。どの要素にも null を返す。
 */
internal object ChannelPickerNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every row in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
