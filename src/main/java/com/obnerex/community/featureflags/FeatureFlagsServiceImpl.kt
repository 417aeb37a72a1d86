/*
 * Loads the flag definitions from a raw resource and builds the FeatureFlags object that the
 * service exposes, backed by the given database.
 */
package com.obnerex.community.featureflags

import android.content.Context
import com.obnerex.community.featureflag.data.FeatureFlagDatabase

/**
 * Binds the flags defined in res/raw/feature_flags.json for the given scopes.
 */
internal class FeatureFlagsServiceImpl(private val database: FeatureFlagDatabase) : FeatureFlagsService {
    /**
     * Set only by bindFeatureFlags; reading it before that throws.
     */
    override lateinit var featureFlags: FeatureFlags

    override fun bindFeatureFlags(context: Context, scopes: List<Int>) {
        val json = context.resources.openRawResource(R.raw.feature_flags).bufferedReader().use { it.readText() }
        featureFlags = FeatureFlagsImpl(context, database, json, scopes)
    }
}
