// Stand-in for the maker's feature flag SDK: reads flag definitions from JSON, keeps their values in
// the given cache and lets a developer override them in memory.
package com.salesforce.featureflagsdk

import org.json.JSONArray

class Flag(val name: String)

interface FlagCache {
    fun put(name: String, isEnabled: Boolean)
    fun get(name: String): Boolean?
}

interface FlagChangedListener {
    fun onFlagChanged(name: String, isEnabled: Boolean)
}

interface FFSDKManager {
    val flags: List<Flag>
    fun configureFlags(json: String, scopes: List<String>, cache: FlagCache)
    fun value(name: String): Boolean
    fun setDeveloperOverride(name: String, isEnabled: Boolean)
    fun clearDeveloperOverrides()
    fun setFlagChangedListener(listener: FlagChangedListener)
}

class FFSDKManagerImpl : FFSDKManager {
    override var flags = emptyList<Flag>()
    private var cache: FlagCache? = null
    private val overrides = mutableMapOf<String, Boolean>()
    private var listener: FlagChangedListener? = null

    /** json is an array of {"name", "scope", "default"}; only flags of the given scopes are kept. */
    override fun configureFlags(json: String, scopes: List<String>, cache: FlagCache) {
        val definitions = JSONArray(json)
        flags = (0 until definitions.length()).map { definitions.getJSONObject(it) }
            .filter { it.getString("scope") in scopes }
            .onEach { cache.put(it.getString("name"), it.getBoolean("default")) }
            .map { Flag(it.getString("name")) }
        this.cache = cache
    }

    override fun value(name: String): Boolean =
        overrides[name] ?: (flags.any { it.name == name } && cache?.get(name) == true)

    override fun setDeveloperOverride(name: String, isEnabled: Boolean) = change(name) { overrides[name] = isEnabled }

    override fun clearDeveloperOverrides() = overrides.keys.toList().forEach { name -> change(name) { overrides.remove(name) } }

    override fun setFlagChangedListener(listener: FlagChangedListener) {
        this.listener = listener
    }

    private fun change(name: String, block: () -> Unit) {
        val before = value(name)
        block()
        value(name).takeIf { it != before }?.let { listener?.onFlagChanged(name, it) }
    }
}
