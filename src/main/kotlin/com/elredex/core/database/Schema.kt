/*
 * Holds the table names the DAOs pass as table sets, and the DDL that creates the tables. The
 * statements run in list order, so sources and profiles exist before the tables that reference
 * them, and the default profile is inserted right after its table. CREATE TABLE IF NOT EXISTS
 * leaves an existing table as it is, so a column added here does not reach an existing database.
 */
package com.elredex.core.database

/**
 * The tables of c0re.db, created on open when missing. Rows of one source go when the source is
 * deleted (foreign keys with ON DELETE CASCADE); source credentials are not stored here.
 */
internal object Schema {
    /**
     * These values must equal the table names in statements, because the DAOs use them to name the
     * tables they read and write.
     */
    const val SOURCES = "sources"
    const val PROFILES = "profiles"
    const val CATEGORIES = "categories"
    const val CHANNELS = "channels"
    const val FAVORITES = "favorites"
    const val EPG = "epg_programs"
    const val VOD = "vod_items"
    const val EPISODES = "episodes"
    const val PROGRESS = "watch_progress"
    const val REMINDERS = "reminders"

    /**
     * All ten table names.
     */
    val ALL = setOf(SOURCES, PROFILES, CATEGORIES, CHANNELS, FAVORITES, EPG, VOD, EPISODES, PROGRESS, REMINDERS)

    /**
     * category_id in channels and vod_items has no foreign key, so removing a category leaves its
     * items; queries therefore allow category_id IS NULL. reminders has no foreign keys at all and
     * outlives its programme and channel rows. The composite primary keys of favorites
     * (profile_id, channel_id) and watch_progress (profile_id, content_key) are what the
     * delete-then-insert toggle and INSERT OR REPLACE rely on. The INSERT OR IGNORE of profile 1
     * is also skipped when another profile already holds the name Default in any case, because of
     * the UNIQUE NOCASE name.
     */
    val statements = listOf(
        """CREATE TABLE IF NOT EXISTS sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
            type TEXT NOT NULL, url TEXT NOT NULL, last_synced_at INTEGER, epg_url TEXT, user_agent TEXT,
            epg_offset_minutes INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1)""",
        """CREATE TABLE IF NOT EXISTS profiles (id INTEGER PRIMARY KEY AUTOINCREMENT,
            name TEXT NOT NULL UNIQUE COLLATE NOCASE, is_kids INTEGER NOT NULL, is_default INTEGER NOT NULL DEFAULT 0)""",
        "INSERT OR IGNORE INTO profiles (id, name, is_kids, is_default) VALUES (1, 'Default', 0, 1)",
        """CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, kind TEXT NOT NULL,
            name TEXT NOT NULL, custom_name TEXT, is_hidden INTEGER NOT NULL DEFAULT 0,
            is_locked INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0)""",
        """CREATE TABLE IF NOT EXISTS channels (id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, category_id INTEGER,
            name TEXT NOT NULL, number INTEGER, logo_url TEXT, group_title TEXT, epg_channel_id TEXT,
            stream_url TEXT NOT NULL, stream_id TEXT NOT NULL DEFAULT '', sort_order INTEGER NOT NULL DEFAULT 0)""",
        "CREATE INDEX IF NOT EXISTS channels_category ON channels(category_id)",
        "CREATE INDEX IF NOT EXISTS channels_epg ON channels(epg_channel_id)",
        """CREATE TABLE IF NOT EXISTS favorites (profile_id INTEGER NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,
            channel_id INTEGER NOT NULL REFERENCES channels(id) ON DELETE CASCADE, PRIMARY KEY (profile_id, channel_id))""",
        """CREATE TABLE IF NOT EXISTS epg_programs (id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, epg_channel_id TEXT NOT NULL,
            title TEXT NOT NULL, subtitle TEXT, description TEXT, start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL,
            is_sport INTEGER NOT NULL DEFAULT 0, sync_stamp INTEGER NOT NULL DEFAULT 0)""",
        "CREATE INDEX IF NOT EXISTS epg_channel_time ON epg_programs(epg_channel_id, start_ms)",
        """CREATE TABLE IF NOT EXISTS vod_items (id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, category_id INTEGER,
            kind TEXT NOT NULL, title TEXT NOT NULL, poster_url TEXT, year INTEGER, genre TEXT, rating REAL,
            duration_sec INTEGER, plot TEXT, stream_url TEXT, added_at INTEGER NOT NULL DEFAULT 0)""",
        """CREATE TABLE IF NOT EXISTS episodes (id INTEGER PRIMARY KEY AUTOINCREMENT,
            series_id INTEGER NOT NULL REFERENCES vod_items(id) ON DELETE CASCADE,
            source_id INTEGER NOT NULL REFERENCES sources(id) ON DELETE CASCADE, season INTEGER NOT NULL,
            episode INTEGER NOT NULL, title TEXT NOT NULL, plot TEXT, stream_url TEXT NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS watch_progress (profile_id INTEGER NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,
            content_key TEXT NOT NULL, type TEXT NOT NULL, item_id INTEGER NOT NULL, title TEXT NOT NULL,
            poster_url TEXT, stream_url TEXT NOT NULL, position_ms INTEGER NOT NULL, duration_ms INTEGER NOT NULL,
            updated_at INTEGER NOT NULL, completed INTEGER NOT NULL, PRIMARY KEY (profile_id, content_key))""",
        """CREATE TABLE IF NOT EXISTS reminders (program_id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL,
            program_title TEXT NOT NULL, channel_name TEXT NOT NULL, start_ms INTEGER NOT NULL)""",
    )
}
