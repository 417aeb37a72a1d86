/*
 * Wraps a flag SDK manager configured from JSON and from scope names read from string resources,
 * with a database-backed cache. Flags are addressed by string resource ids whose text is the flag
 * name. values publishes the flags that have a matching prefixed string resource, rebuilt after
 * each SDK change notification and after an override is set or cleared. getValue asks the SDK
 * directly, while value(key) maps the published list.
 */
package com.obnerex.community.featureflags

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import com.obnerex.community.featureflag.data.FeatureFlagDatabase
import com.salesforce.featureflagsdk.FFSDKManager
import com.salesforce.featureflagsdk.FFSDKManagerImpl
import com.salesforce.featureflagsdk.FlagChangedListener
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

internal class FeatureFlagsImpl @Throws(IOException::class) constructor(private val context: Context, database: FeatureFlagDatabase, json: String, scopes: List<Int>) : FeatureFlags {

    private val cache: FeatureFlagCache = FeatureFlagCache(database.featureFlagQueries)
    private val ffsdkManager: FFSDKManager = FFSDKManagerImpl()

    private val _values: MutableStateFlow<List<FeatureFlag>>

    override val values: StateFlow<List<FeatureFlag>>

    init {
        // A scope id that resolves to no string makes construction fail with
        // IllegalArgumentException.
        ffsdkManager.configureFlags(json = json, scopes = scopes.map { resId -> requireNotNull(getStringOrNull(resId)) { "String resource ID #0x${Integer.toHexString(resId)} is not a valid feature flags scope" } }, cache = cache)

        // Set up an observable list of our flags
        _values = MutableStateFlow(flags())
        ffsdkManager.setFlagChangedListener(
            object : FlagChangedListener {
                override fun onFlagChanged(name: String, isEnabled: Boolean) {
                    // Any change rebuilds the whole list; the name and isEnabled arguments are not
                    // used.
                    updateValues()
                }
            }
        )
        values = _values.asStateFlow()
    }

    override fun getValue(key: Int): Boolean {
        // An id with no string resource gives false rather than throwing.
        val flagName = getStringOrNull(key) ?: return false
        return ffsdkManager.value(flagName)
    }

    /**
     * A key absent from the published list, for example one with no prefixed resource, emits
     * false.
     */
    override fun value(key: Int): Flow<Boolean> = _values.map { flags -> flags.find { it.resId == key }?.isEnabled == true }

    override fun setInMemoryValue(key: Int, isEnabled: Boolean) {
        // Ids with no string resource are ignored without an update.
        val name = getStringOrNull(key) ?: return
        ffsdkManager.setDeveloperOverride(name, isEnabled)
        updateValues()
    }

    override fun clearMemory() {
        ffsdkManager.clearDeveloperOverrides()
        updateValues()
    }

    private fun flags(): List<FeatureFlag> {
        // Names are sorted, then de-duplicated, so the list is alphabetical with one entry per
        // name.
        return ffsdkManager.flags.map { it.name }
            .sorted()
            .distinct()
            .mapNotNull { name ->
                val resId = context.resources.getIdentifier(context.getString(R.string.featureFlagPrefix, name), "string", context.packageName)
                if (resId == 0) {
                    // resId == 0 is only when resource is not found.  This code currently excludes any flag with type not String.XML
                    null
                } else {
                    // The enabled state is read through getValue, so it comes from the SDK.
                    FeatureFlag(resId, name, isEnabled = getValue(resId))
                }
            }
    }

    private fun updateValues() {
        _values.value = flags()
    }

    private fun getStringOrNull(@StringRes resId: Int) = try {
        context.getString(resId)
    } catch (e: Resources.NotFoundException) {
        null
    }
}
