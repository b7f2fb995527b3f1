package com.elredex.core.database

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Types

// Small JDBC helpers: every value goes in as a statement parameter.

internal fun PreparedStatement.bind(args: Array<out Any?>) {
    args.forEachIndexed { i, v ->
        when (v) {
            null -> setNull(i + 1, Types.NULL)
            is Boolean -> setInt(i + 1, if (v) 1 else 0)
            is Enum<*> -> setString(i + 1, v.name)
            else -> setObject(i + 1, v)
        }
    }
}

/** Runs [sql] and maps every row. */
fun <T> Connection.query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { st ->
        st.bind(args)
        st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
    }

/** Runs an INSERT/UPDATE/DELETE and returns the changed row count. */
fun Connection.update(sql: String, vararg args: Any?): Int =
    prepareStatement(sql).use { st -> st.bind(args); st.executeUpdate() }

/** Runs an INSERT and returns the new row id. */
fun Connection.insert(sql: String, vararg args: Any?): Long =
    prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { st ->
        st.bind(args)
        st.executeUpdate()
        st.generatedKeys.use { if (it.next()) it.getLong(1) else error("no id from insert") }
    }

internal fun ResultSet.longOrNull(column: String): Long? = getLong(column).takeUnless { wasNull() }
internal fun ResultSet.intOrNull(column: String): Int? = getInt(column).takeUnless { wasNull() }
internal fun ResultSet.doubleOrNull(column: String): Double? = getDouble(column).takeUnless { wasNull() }
internal fun ResultSet.bool(column: String): Boolean = getInt(column) != 0

/** "?, ?, ?" for [n] parameters. */
internal fun marks(n: Int): String = List(n) { "?" }.joinToString(", ")
