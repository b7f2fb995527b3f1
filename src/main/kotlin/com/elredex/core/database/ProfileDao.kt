package com.elredex.core.database

import com.elredex.core.model.Profile
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow

/** The user profiles; profile 1 is the default one and always exists. */
class ProfileDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.PROFILES)

    fun observeAll(): Flow<List<Profile>> = db.observe(tables) { it.query("SELECT * FROM profiles ORDER BY id") { r -> r.toProfile() } }

    fun get(id: Long): Profile? = db.read { it.query("SELECT * FROM profiles WHERE id = ?", id) { r -> r.toProfile() }.firstOrNull() }

    /** The profile called [name] (ignoring case), if any. */
    fun byName(name: String): Profile? =
        db.read { it.query("SELECT * FROM profiles WHERE name = ? COLLATE NOCASE", name) { r -> r.toProfile() }.firstOrNull() }

    fun insert(name: String, isKids: Boolean): Long =
        db.transaction(tables) { it.insert("INSERT INTO profiles (name, is_kids) VALUES (?, ?)", name, isKids) }

    fun update(id: Long, name: String, isKids: Boolean) =
        db.transaction(tables) { it.update("UPDATE profiles SET name = ?, is_kids = ? WHERE id = ?", name, isKids, id) }

    /** Deletes the profile with its favourites and watch progress (cascade). */
    fun delete(id: Long) = db.transaction(setOf(Schema.PROFILES, Schema.FAVORITES, Schema.PROGRESS)) {
        it.update("DELETE FROM profiles WHERE id = ?", id)
    }

    private fun ResultSet.toProfile() =
        Profile(id = getLong("id"), name = getString("name"), isKids = bool("is_kids"), isDefault = bool("is_default"))
}
