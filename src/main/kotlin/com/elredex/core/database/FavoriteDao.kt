package com.elredex.core.database

/** Favourite channels per profile. */
class FavoriteDao internal constructor(private val db: C0reDatabase) {
    /** Adds the channel to the profile's favourites, or removes it when it is one already. */
    fun toggle(profileId: Long, channelId: Long) = db.transaction(setOf(Schema.FAVORITES)) {
        if (it.update("DELETE FROM favorites WHERE profile_id = ? AND channel_id = ?", profileId, channelId) == 0) {
            it.update("INSERT INTO favorites (profile_id, channel_id) VALUES (?, ?)", profileId, channelId)
        }
    }
}
