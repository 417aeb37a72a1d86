/*
 * Stores feature flag values in SQLite through the shared TableQueries helpers: select reads one
 * flag and upsert writes it, replacing any row that has the same name.
 */
package com.obnerex.community.featureflag.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver
import com.obnerex.community.globaldata.data.TableQueries
import com.obnerex.community.globaldata.data.TablesSchema

/**
 * The feature flag values, one row per flag name.
 */
class FeatureFlagDatabase(driver: SqlDriver) {
    val featureFlagQueries = FeatureFlagQueries(driver)

    companion object {
        val Schema = TablesSchema("CREATE TABLE FeatureFlag(name TEXT NOT NULL PRIMARY KEY, isEnabled INTEGER NOT NULL)")
    }
}

class FeatureFlagQueries(driver: SqlDriver) : TableQueries(driver, "FeatureFlag") {
    /**
     * getBoolean reads the INTEGER column, and the !! relies on it being NOT NULL. A missing name
     * gives an empty result, not false.
     */
    fun select(name: String): Query<Boolean> =
        query("SELECT isEnabled FROM FeatureFlag WHERE name = ?", name) { it.getBoolean(0)!! }

    fun upsert(name: String, isEnabled: Boolean) =
        change("INSERT OR REPLACE INTO FeatureFlag(name, isEnabled) VALUES (?, ?)", name, isEnabled)
}
