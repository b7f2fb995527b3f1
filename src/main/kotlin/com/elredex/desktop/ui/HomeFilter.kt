package com.elredex.desktop.ui

import com.elredex.core.model.Channel
import com.elredex.core.model.ChannelProgram
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress

/**
 * The Home rows' filters: entries in a hidden category (locked or kept from the active profile)
 * drop out; an entry without a category always stays.
 */
internal object HomeFilter {
    fun events(events: List<ChannelProgram>, hidden: Set<Long>): List<ChannelProgram> =
        events.filter { it.channel.categoryId !in hidden }

    fun channels(channels: List<Channel>, hidden: Set<Long>): List<Channel> =
        channels.filter { it.categoryId !in hidden }

    fun vod(items: List<VodItem>, hidden: Set<Long>): List<VodItem> =
        items.filter { it.categoryId !in hidden }

    /** Started and unfinished items, the ones "Continue watching" can resume. */
    fun resumable(items: List<WatchProgress>): List<WatchProgress> =
        items.filter { !it.isCompleted && it.positionMs > 0 }
}
