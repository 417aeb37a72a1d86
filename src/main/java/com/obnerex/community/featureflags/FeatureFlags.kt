/*
 * Flags are keyed by string resource id; in-memory values can be set and cleared, and values emits
 * the current list.
 */
package com.obnerex.community.featureflags

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface FeatureFlags {
    val values: StateFlow<List<FeatureFlag>>
    fun getValue(key: Int): Boolean
    fun value(key: Int): Flow<Boolean>
    fun setInMemoryValue(key: Int, isEnabled: Boolean)
    fun clearMemory()
}
