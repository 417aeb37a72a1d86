/*
 * bindFeatureFlags takes a context and scope string resource ids and may throw IOException.
 */
package com.obnerex.community.featureflags

import android.content.Context
import java.io.IOException

internal interface FeatureFlagsService {
    val featureFlags: FeatureFlags
    @Throws(IOException::class)
    fun bindFeatureFlags(context: Context, scopes: List<Int>)
}
