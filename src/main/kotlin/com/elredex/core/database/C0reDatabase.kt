package com.elredex.core.database

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The app's SQLite database (one file, c0re.db) on a single JDBC connection. Every write names
 * the tables it changes; [observe] re-runs its query whenever one of its tables changed.
 */
class C0reDatabase private constructor(private val connection: Connection) {
    private val lock = Any()
    private val versions = MutableStateFlow<Map<String, Long>>(emptyMap())

    private val sourceDao = SourceDao(this)
    private val profileDao = ProfileDao(this)
    private val favoriteDao = FavoriteDao(this)
    private val categoryDao = CategoryDao(this)
    private val channelDao = ChannelDao(this)
    private val epgDao = EpgDao(this)
    private val vodDao = VodDao(this)
    private val watchProgressDao = WatchProgressDao(this)
    private val reminderDao = ReminderDao(this)
    private val searchDao = SearchDao(this)
    private val backupDao = BackupDao(this)

    fun sourceDao() = sourceDao
    fun profileDao() = profileDao
    fun favoriteDao() = favoriteDao
    fun categoryDao() = categoryDao
    fun channelDao() = channelDao
    fun epgDao() = epgDao
    fun vodDao() = vodDao
    fun watchProgressDao() = watchProgressDao
    fun reminderDao() = reminderDao
    fun searchDao() = searchDao
    fun backupDao() = backupDao

    /** Runs a read on the connection. */
    fun <T> read(block: (Connection) -> T): T = synchronized(lock) { block(connection) }

    /**
     * Runs [block] in one transaction (rolled back when it throws) and afterwards tells the
     * observers of [tables]; importers that write many tables pass nothing, which means all.
     */
    fun <T> transaction(tables: Set<String> = Schema.ALL, block: (Connection) -> T): T {
        val result = synchronized(lock) {
            connection.autoCommit = false
            try {
                block(connection).also { connection.commit() }
            } catch (e: Throwable) {
                connection.rollback()
                throw e
            } finally {
                connection.autoCommit = true
            }
        }
        versions.update { v -> v + tables.associateWith { (v[it] ?: 0L) + 1 } }
        return result
    }

    /** Emits [query]'s result now and again after every write to one of [tables]. */
    fun <T> observe(tables: Set<String>, query: (Connection) -> T): Flow<T> =
        versions.map { v -> tables.map { v[it] ?: 0L } }
            .distinctUntilChanged()
            .map { read(query) }
            .flowOn(Dispatchers.IO)

    fun close() = synchronized(lock) { connection.close() }

    companion object {
        /** Opens (and creates when missing) the database in [file] with its schema. */
        fun open(file: File): C0reDatabase {
            file.absoluteFile.parentFile?.mkdirs()
            val connection = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
            connection.createStatement().use { st ->
                st.execute("PRAGMA foreign_keys = ON")
                st.execute("PRAGMA journal_mode = WAL")
                Schema.statements.forEach(st::execute)
            }
            return C0reDatabase(connection)
        }
    }
}
