package com.elredex.core.database

import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import kotlinx.coroutines.flow.Flow

/** Categories of live channels, movies and series, with the user's name, order, hide and lock. */
class CategoryDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.CATEGORIES)

    /** Categories of [kind] of source [sourceId] (0 = all), hidden ones only with [includeHidden]. */
    fun observe(kind: ContentKind, includeHidden: Boolean, sourceId: Long): Flow<List<Category>> = db.observe(tables) {
        it.query(
            """SELECT * FROM categories WHERE kind = ? AND (? = 1 OR is_hidden = 0) AND (? = 0 OR source_id = ?)
               ORDER BY sort_order, id""",
            kind, includeHidden, sourceId, sourceId,
        ) { r -> r.toCategory() }
    }

    fun observeLockedIds(): Flow<Set<Long>> =
        db.observe(tables) { it.query("SELECT id FROM categories WHERE is_locked = 1") { r -> r.getLong(1) }.toSet() }

    fun setHidden(id: Long, hidden: Boolean) = set("is_hidden", id, hidden)
    fun setLocked(id: Long, locked: Boolean) = set("is_locked", id, locked)

    /** Sets the user's name; null goes back to the provider's name. */
    fun rename(id: Long, customName: String?) = set("custom_name", id, customName)

    /** Stores [orderedIds] as the new order. */
    fun reorder(orderedIds: List<Long>) = db.transaction(tables) { c ->
        orderedIds.forEachIndexed { i, id -> c.update("UPDATE categories SET sort_order = ? WHERE id = ?", i, id) }
    }

    private fun set(column: String, id: Long, value: Any?) =
        db.transaction(tables) { it.update("UPDATE categories SET $column = ? WHERE id = ?", value, id) }
}
