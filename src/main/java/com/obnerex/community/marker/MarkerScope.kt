/*
 * Declares the contract for timing markers: start records a builder for a marker, and the end and
 * mark families finish a marker into an InstrumentationEvent. Going by the return types, end and
 * its variants yield End, which is either the event or NotStarted, while mark and its variants
 * always yield an End.Marker that carries an event. The optional block receives the builder before
 * the event is stored. The event name defaults to the enum constant's name, as getEventName shows.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Times named markers and stores each finished one as an InstrumentationEvent. A block customizes
 * the event before it is stored.
 */
interface MarkerScope<M : Enum<M>> {
    val markerManager: CommunitiesMarkerManager<M>
    val markerType: MarkerType

    fun isStarted(marker: M): Boolean
    suspend fun start(marker: M, mode: StartMode = StartMode.IfNotStarted, block: ((InstrumentationEventBuilder) -> Unit)? = null)
    suspend fun end(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End
    suspend fun tryEnd(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End
    suspend fun endWarn(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End
    suspend fun endError(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End
    suspend fun mark(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End.Marker
    suspend fun mark(marker: M, isSuccess: Boolean, block: ((InstrumentationEventBuilder) -> Unit)? = null): End.Marker
    suspend fun markWarn(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End.Marker
    suspend fun markError(marker: M, block: ((InstrumentationEventBuilder) -> Unit)? = null): End.Marker

    fun getEventName(marker: M): String = marker.name
}

sealed class End {
    data class Marker(val event: InstrumentationEvent) : End()
    object NotStarted : End()
}

enum class StartMode {
    /** A running marker keeps its start. */
    IfNotStarted,
    Always,
}

enum class MarkerType { Performance }

enum class GlobalMarker {
    AppDeepLink,
    AppPushNotification,
    CookiesCleared,
    NativeNavigationBuiltUi,
    NativeNavigationDefaultTabs,
    NativeNavigationLaunchLogin,
    NativeNavigationNotBuildingUi,
    NativeNavigationReloadUi,
    NativeNavigationTabSelected,
    SessionAccountNotFound,
    SessionCookiesFailed,
    SessionRefresh,
    SessionRefreshMayStart,
    UrlLoaderLoadUrl,
}

/**
 * Sets the builder's attributes from a JSONObject, such as the one buildEventAttr returns.
 */
fun InstrumentationEventBuilder.setEventAttributes(attributes: org.json.JSONObject) {
    attributes(attributes)
}
