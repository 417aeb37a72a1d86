/*
 * Holds the builders of running markers, keyed by marker, in a concurrent map that coroutines on
 * different threads can all reach, and fetches the analytics manager through the user manager at
 * each call.
 */
package com.obnerex.community.marker

import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.util.concurrent.ConcurrentHashMap

/**
 * The running markers, and the analytics manager of the current user that finished events go to.
 * The user manager is reached lazily, since it takes the marker scope itself.
 */
class CommunitiesMarkerManager<M : Enum<M>>(userManager: Lazy<UserManager>) {
    private val userManager by userManager

    val markers = ConcurrentHashMap<M, InstrumentationEventBuilder>()

    fun contains(marker: M) = markers.containsKey(marker)

    operator fun get(marker: M): InstrumentationEventBuilder? = markers[marker]

    fun remove(marker: M) = markers.remove(marker)

    fun createEvent(marker: M) = InstrumentationEventBuilder()

    fun retrieveAnalyticsManager() = userManager.retrieveAnalyticsManager()
}
