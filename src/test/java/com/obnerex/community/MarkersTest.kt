/*
 * Exercises GlobalServices.markerScope: timed markers, instant marks, warn and error outcomes, and
 * which analytics manager receives the stored events. Results are read from the stored events and
 * from log lines under the Community tag. Those lines start with OKAY, WARN or FAIL, followed by
 * the marker name, any attributes in braces and the timing.
 */
package com.obnerex.community

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker.AppDeepLink
import com.obnerex.community.marker.GlobalMarker.CookiesCleared
import com.obnerex.community.marker.GlobalMarker.SessionRefresh
import com.obnerex.community.marker.GlobalMarker.UrlLoaderLoadUrl
import com.obnerex.community.marker.StartMode
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MarkersTest {
    private val scope get() = GlobalServices.markerScope
    private fun log() = ShadowLog.getLogsForTag("Community").map { it.msg }

    @Test
    fun aTimedMarkerStoresOneEvent() = runBlocking {
        scope.start(SessionRefresh)
        // Sleeping a few milliseconds makes the measured duration positive.
        Thread.sleep(5)
        val event = (scope.end(SessionRefresh) as End.Marker).event
        assertEquals(listOf(event), events())
        assertEquals(GlobalServices.sessionManager.getCurrentSessionId(), event.sessionId)
        assertEquals(ErrorType.info, event.errorType)
        assertTrue(event.duration > 0 && "OKAY SessionRefresh +${event.duration}ms" in log())
        // A second end finds no running marker, returns NotStarted and stores nothing.
        assertEquals(End.NotStarted, scope.end(SessionRefresh))
        assertEquals(1, events().size)
    }

    @Test
    fun aRunningMarkerKeepsItsStartUnlessAlways() = runBlocking {
        scope.start(SessionRefresh)
        val first = scope.markerManager[SessionRefresh]
        // Starting again without Always leaves the first marker object in place.
        scope.start(SessionRefresh)
        assertSame(first, scope.markerManager[SessionRefresh])
        scope.start(SessionRefresh, StartMode.Always)
        assertNotSame(first, scope.markerManager[SessionRefresh])
    }

    @Test
    fun warningsErrorsAndAttributesAreLogged() = runBlocking {
        scope.start(SessionRefresh)
        // The attributes appear in braces after the name, as SessionRefresh{key=value}.
        scope.endWarn(SessionRefresh) { attributes(JSONObject().put("key", "value")) }
        scope.start(AppDeepLink)
        scope.endError(AppDeepLink)
        assertTrue(log().any { it.startsWith("WARN SessionRefresh{key=value} ") })
        assertTrue(log().any { it.startsWith("FAIL AppDeepLink ") })
    }

    @Test
    fun instantMarkersLeaveARunningMarkerAlone() = runBlocking {
        scope.start(SessionRefresh)
        scope.mark(SessionRefresh)
        scope.markWarn(AppDeepLink)
        scope.markError(CookiesCleared)
        // A mark with isSuccess = false is stored as warn, not error.
        scope.mark(UrlLoaderLoadUrl, isSuccess = false)
        assertTrue(scope.isStarted(SessionRefresh))
        assertEquals(listOf(ErrorType.info, ErrorType.warn, ErrorType.error, ErrorType.warn), events().map { it.errorType })
        // Instant marks have equal start and end times, and none of them ends the running
        // SessionRefresh.
        assertTrue(events().all { it.startTime == it.endTime })
    }

    @Test
    fun eventsGoToTheSignedInUsersManager() = runBlocking {
        val account = signIn()
        // The refresh lets the user manager see the new account before anything is marked.
        await { GlobalServices.userManager.refresh() }
        scope.mark(AppDeepLink)
        assertTrue(AppDeepLink.name in eventNames(SalesforceAnalyticsManager.getInstance(account)))
        // The event lands in the account's analytics manager and not where eventNames looks when
        // given no account.
        assertTrue(AppDeepLink.name !in eventNames())
    }
}
