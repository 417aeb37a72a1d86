/*
 * Adapts the flag SDK's FlagCache to the FeatureFlag table: get returns null for a name with no
 * row, and the primary key keeps executeAsOneOrNull to one row at most.
 */
package com.obnerex.community.featureflags

import com.obnerex.community.featureflag.data.FeatureFlagQueries
import com.salesforce.featureflagsdk.FlagCache

/**
 * Keeps the flag SDK's values in the FeatureFlag table.
 */
internal class FeatureFlagCache(private val queries: FeatureFlagQueries) : FlagCache {
    override fun put(name: String, isEnabled: Boolean) = queries.upsert(name, isEnabled)

    override fun get(name: String): Boolean? = queries.select(name).executeAsOneOrNull()
}
