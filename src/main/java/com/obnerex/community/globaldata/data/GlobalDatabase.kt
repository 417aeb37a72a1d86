/*
 * Gives access to two tables, one holding a cached tab list per URL and one holding network check
 * results per URL. TablesSchema creates the tables in a new database. TableQueries gives each
 * queries class parameter binding and change notification: a Query built by query listens on its
 * table, and each change fires that table's listeners so that observing queries run again.
 * GlobalDatabase owns one queries object of each kind on the same driver.
 */
package com.obnerex.community.globaldata.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * The app's own tables, written the way SQLDelight generates them.
 */
class GlobalDatabase(driver: SqlDriver) {
    val nativeNavigationCacheQueries = NativeNavigationCacheQueries(driver)
    val networkCheckQueries = NetworkCheckQueries(driver)

    companion object {
        val Schema = TablesSchema(
            "CREATE TABLE NativeNavigationCache(url TEXT NOT NULL PRIMARY KEY, json TEXT, lastUpdated INTEGER NOT NULL)",
            "CREATE TABLE NetworkCheck(url TEXT NOT NULL PRIMARY KEY, lastUpdated INTEGER NOT NULL, successful INTEGER NOT NULL)",
        )
    }
}

data class NativeNavigationCache(val url: String, val json: String?, val lastUpdated: Long)

data class SelectAll(val json: String)

class NativeNavigationCacheQueries(driver: SqlDriver) : TableQueries(driver, "NativeNavigationCache") {
    fun select(url: String): Query<NativeNavigationCache> =
        query("SELECT url, json, lastUpdated FROM NativeNavigationCache WHERE url = ?", url) {
            // json is nullable, so getString(1) is kept as is; url and lastUpdated are NOT NULL,
            // which the !! relies on.
            NativeNavigationCache(it.getString(0)!!, it.getString(1), it.getLong(2)!!)
        }

    /**
     * url is the primary key, so this returns at most one row, and none when that row's json is
     * NULL.
     */
    fun selectAll(url: String): Query<SelectAll> =
        query("SELECT json FROM NativeNavigationCache WHERE url = ? AND json IS NOT NULL", url) { SelectAll(it.getString(0)!!) }

    /**
     * A null json is stored as NULL, which select returns and selectAll skips.
     */
    fun upsert(url: String, json: String?, lastUpdated: Long) =
        change("INSERT OR REPLACE INTO NativeNavigationCache(url, json, lastUpdated) VALUES (?, ?, ?)", url, json, lastUpdated)

    /**
     * Clears every cached tab list; listeners on the table are notified like after any other
     * change.
     */
    fun removeAll() = change("DELETE FROM NativeNavigationCache")
}

data class NetworkCheck(val url: String, val lastUpdated: Long, val successful: Boolean)

class NetworkCheckQueries(driver: SqlDriver) : TableQueries(driver, "NetworkCheck") {
    fun select(url: String): Query<NetworkCheck> =
        query("SELECT url, lastUpdated, successful FROM NetworkCheck WHERE url = ?", url) {
            NetworkCheck(it.getString(0)!!, it.getLong(1)!!, it.getBoolean(2)!!)
        }

    /** Replaces the row of that url. */
    fun insert(url: String, lastUpdated: Long, successful: Boolean) =
        change("INSERT OR REPLACE INTO NetworkCheck(url, lastUpdated, successful) VALUES (?, ?, ?)", url, lastUpdated, successful)

    fun removeAll() = change("DELETE FROM NetworkCheck")
}

class TablesSchema(private vararg val tables: String) : SqlSchema<QueryResult.Value<Unit>> {
    /**
     * Version 1 with no migration steps: create runs the statements in order on a new database,
     * and migrate returns without changes.
     */
    override val version = 1L

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
        tables.forEach { driver.execute(null, it, 0) }
        return QueryResult.Unit
    }

    override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion) = QueryResult.Unit
}

/**
 * Queries of one table; values are bound as ? parameters, and a change notifies that table's
 * listeners.
 */
abstract class TableQueries(driver: SqlDriver, private val table: String) : TransacterImpl(driver) {
    /**
     * The Query binds the same captured args on every execute, and its listeners are keyed by the
     * table name, which is the key that change emits.
     */
    protected fun <T : Any> query(sql: String, vararg args: Any?, mapper: (SqlCursor) -> T): Query<T> = object : Query<T>(mapper) {
        override fun addListener(listener: Listener) = driver.addListener(table, listener = listener)
        override fun removeListener(listener: Listener) = driver.removeListener(table, listener = listener)
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, sql, mapper, args.size) { bind(args) }
    }

    protected fun change(sql: String, vararg args: Any?) {
        driver.execute(null, sql, args.size) { bind(args) }
        // Runs after the write: the table name's hash code identifies the notification, and
        // emit(table) reaches the listeners added through query's addListener.
        notifyQueries(table.hashCode()) { emit -> emit(table) }
    }

    /**
     * Binds by runtime type, so callers must pass Long, Boolean, String or null; any other type
     * throws ClassCastException at the cast. Example: change(sql, "u", 5L, true) binds a string, a
     * long and a boolean at indexes 0, 1 and 2.
     */
    private fun SqlPreparedStatement.bind(args: Array<out Any?>) = args.forEachIndexed { index, value ->
        when (value) {
            is Long -> bindLong(index, value)
            is Boolean -> bindBoolean(index, value)
            else -> bindString(index, value as String?)
        }
    }
}
