package com.obnerex.community.marker

import com.obnerex.community.scopes.InstrumentationScope
import com.obnerex.community.service.PlayPubLoggerService
import com.obnerex.community.service.SessionManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Provides a [MarkerScope] implementation for use in the Communities project.
 * This implementation automatically decorates all created markers with the current (live) session id.
 *
 * Information about how this type works can be found in its [markerManager] and the [MarkerScope] interface.
 */
class CommunitiesMarkerScope<M : Enum<M>>(
    override val markerManager: CommunitiesMarkerManager<M>,
    override val markerType: MarkerType = MarkerType.Performance,
    sessionManager: Lazy<SessionManager>,
) : MarkerScope<M> {

    /**
     * Resolved on first access, which is the first end or mark, so building the scope never
     * touches SessionManager.
     */
    private val sessionManager by sessionManager

    /**
     * Serializes storing and logging, so concurrent ends write events and log lines one at a time;
     * building the event stays outside the lock.
     */
    private val mutex = Mutex()

    /**
     * @return True if the given marker is started
     *
     * @see MarkerScope.isStarted
     */
    override fun isStarted(
        marker: M,
    ): Boolean = markerManager.contains(marker)

    /**
     * Records the specified [marker] as started and ended at once.
     *
     * @see [MarkerScope.mark] for details on use.
     */
    override suspend fun mark(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?,
    ): End.Marker = withContext(InstrumentationScope.coroutineContext) {
        markErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.info, block = block)
    }

    /**
     * @see [MarkerScope.mark]
     *
     * @see [mark]
     */
    override suspend fun mark(
        marker: M,
        isSuccess: Boolean,
        block: (InstrumentationEventBuilder.() -> Unit)?,
    ): End.Marker = withContext(InstrumentationScope.coroutineContext) {
        // A failed mark is recorded as a warning, not an error.
        if (isSuccess) mark(marker = marker, block = block) else markWarn(marker = marker, block = block)
    }

    /**
     * @see [MarkerScope.mark]
     *
     * @see [mark]
     */
    override suspend fun markWarn(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ): End.Marker = withContext(InstrumentationScope.coroutineContext) {
        markErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.warn, block = block)
    }

    /**
     * @see [MarkerScope.mark]
     *
     * @see [mark]
     */
    override suspend fun markError(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ): End.Marker = withContext(InstrumentationScope.coroutineContext) {
        markErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.error, block = block)
    }

    /**
     * Starts the marker with the [marker] identifier; if one is already started with that key,
     * it will not overwrite it unless the start [mode] requests this behavior.
     *
     * @param block optional extra lambda to apply to the [InstrumentationEventBuilder] object
     * before it is stored in the overall map.  This is how [InstrumentationEvent]s can be
     * customized for this particular call.  For instance can,
     * ```
     * scope.start(PageTrackingMarker.Rendering) {
     *     attributes(JSONObject(mapOf("key" to "value")))
     * }
     * ```
     * Other properties available on [InstrumentationEventBuilder] are generally controlled internally.
     */
    override suspend fun start(
        marker: M,
        mode: StartMode,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ) {
        // Logged even when the start is skipped because the marker is already running.
        PlayPubLoggerService.logger.i("Starting marker ${marker.name}")
        withContext(InstrumentationScope.coroutineContext) {
            when {
                // A running marker is kept, with its original start time, unless mode is Always;
                // Always replaces it and the earlier builder is dropped without being stored.
                markerManager.markers.containsKey(marker) && mode != StartMode.Always -> Unit
                else -> markerManager.createEvent(marker).also {
                    it.name(getEventName(marker))
                    it.startNow()
                    // Runs after name and start time are set, so the block can override them; the
                    // builder is stored only after it.
                    block?.invoke(it)
                    markerManager.markers[marker] = it
                }
            }
        }
    }

    /**
     * @return the [End.Marker] result of ending a marker with [marker] ID OR [End.NotStarted] if
     * a marker with this ID was not found running. In this case it will return without anything
     * being stored.
     *
     * @see [MarkerScope.tryEnd]
     */
    override suspend fun tryEnd(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ): End = withContext(InstrumentationScope.coroutineContext) {
        // Same as end except that no "Ending marker" line is logged.
        endErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.info, block = block)
    }

    /**
     * @return the [End.Marker] result of ending a marker with [marker] ID, or [End.NotStarted] if
     * no such marker is running.
     *
     * @see [MarkerScope.end]
     */
    override suspend fun end(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ): End {
        PlayPubLoggerService.logger.i("Ending marker ${marker.name}")
        return withContext(InstrumentationScope.coroutineContext) {
            endErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.info, block = block)
        }
    }

    /**
     * @return the result of [end] but with a warning of some kind (might be a corrective of some kind)
     *
     * @see [end]
     */
    override suspend fun endWarn(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ): End = withContext(InstrumentationScope.coroutineContext) {
        endErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.warn, block = block)
    }

    /**
     * @return the result of [end] but with the error type attached.
     *
     * @see [MarkerScope.endError]
     */
    override suspend fun endError(
        marker: M,
        block: (InstrumentationEventBuilder.() -> Unit)?,
    ): End = withContext(InstrumentationScope.coroutineContext) {
        endErrorType(marker = marker, errorType = InstrumentationEvent.ErrorType.error, block = block)
    }

    /**
     * @return The result of ending a running marker with the given [marker], setting [errorType] and
     * optionally adding to the metadata (attribute) set on its [InstrumentationEventBuilder], or
     * [End.NotStarted] if no such marker is running.
     *
     * @see [End]
     */
    private suspend fun endErrorType(
        marker: M,
        errorType: InstrumentationEvent.ErrorType,
        block: (InstrumentationEventBuilder.() -> Unit)?,
    ): End = withContext(InstrumentationScope.coroutineContext) {
        // No running marker means nothing is ended, removed or stored.
        val eventBuilder = markerManager[marker] ?: return@withContext End.NotStarted
        eventBuilder.endNow()
        // Set before the block runs, so the block can still change the error type.
        eventBuilder.errorType(errorType)
        block?.invoke(eventBuilder)
        // Removed before storing, so a second end for this marker returns End.NotStarted.
        markerManager.remove(marker)
        end(eventBuilder = eventBuilder)
    }

    /**
     * Builds the event from the given [InstrumentationEventBuilder] with the current session id
     * and stores and logs it once the mutex lock is acquired.
     *
     * @param eventBuilder the builder to finish
     *
     * @return [End.Marker] the calling sites can use as a result
     */
    private suspend fun end(eventBuilder: InstrumentationEventBuilder): End.Marker =
        withContext(InstrumentationScope.coroutineContext) {
            // The session id is the one current at end time, not at start.
            val event = eventBuilder.sessionId(sessionManager.getCurrentSessionId()).buildEvent()
            mutex.withLock {
                markerManager.retrieveAnalyticsManager().eventStoreManager.storeEvent(event)
                logEvent(event)
                End.Marker(event)
            }
        }

    /**
     * Builds a fresh event and never reads or changes markerManager.markers, so a running marker
     * with the same key is left alone.
     */
    private suspend fun markErrorType(
        marker: M,
        errorType: InstrumentationEvent.ErrorType,
        block: (InstrumentationEventBuilder.() -> Unit)?
    ): End.Marker = withContext(InstrumentationScope.coroutineContext) {
            markerManager.createEvent(marker)
                .apply {
                    name(getEventName(marker))
                    startAndEndNow()
                    this.errorType(errorType)
                    block?.invoke(this)
                }
                .let { end(eventBuilder = it) }
    }

    private fun logEvent(event: InstrumentationEvent) {
        val logger = PlayPubLoggerService.logger
        // A zero duration is left out; 250 gives "+250ms".
        val duration = if (event.duration == 0L) "" else "+${event.duration}ms"
        val message = if (event.attributes != null && event.attributes.length() > 0) {
            // Copied into a HashMap for its toString, e.g. "Rendering{key=value} +12ms"; key order
            // follows the map, not the JSON.
            val attributes = HashMap<String, Any>()
            event.attributes.keys().forEach {
                attributes[it] = event.attributes[it]
            }
            "${event.name}$attributes $duration"
        } else {
            "${event.name} $duration"
        }
        when (event.errorType) {
            InstrumentationEvent.ErrorType.info -> logger.i("OKAY $message")
            InstrumentationEvent.ErrorType.warn -> logger.w("WARN $message")
            InstrumentationEvent.ErrorType.error -> logger.e("FAIL $message")
            // An event without an error type is logged as a warning with a "????" prefix.
            null -> logger.w("???? $message")
        }
    }
}
