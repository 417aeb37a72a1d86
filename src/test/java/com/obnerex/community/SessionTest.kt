/*
 * Robolectric tests of GlobalServices.userManager as a guest, signed in, with an account it cannot
 * use, under its refresh loop, and through logout, login and front-door URLs. Each test sets the
 * sign-in SDK's current account with signIn or to null. It runs suspending calls through await,
 * pumps the main looper with settle, then asserts on what the manager exposes. The SDK, cookie and
 * GlobalServices singletons are shared by the whole process.
 */
package com.obnerex.community

import android.content.Intent
import android.webkit.CookieManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.NavigationMemoryResult.ShouldRemember
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.ui.LoginActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * These are getters, not stored values, so each use fetches the current singleton and never
     * holds over an instance that SalesforceSDKManager.init has replaced.
     */
    private val users get() = GlobalServices.userManager
    private val sdk get() = SalesforceSDKManager.getInstance()
    private val cookies get() = CookieManager.getInstance()

    @Test
    fun aGuestSession() {
        await { users.refresh() }
        assertTrue(users.ready.value)
        assertEquals(User.Guest, users.user)
        assertEquals(AuthState.NotLoggedIn, users.authState)
        assertFalse(users.isLoggedIn.value)
        // With no account set, the rest client must be the unauthenticated client itself, so
        // identity is checked with assertSame rather than equality.
        assertSame(sdk.clientManager.peekUnauthenticatedRestClient(), users.restClient)
    }

    @Test
    fun aSignedInSession() = runBlocking {
        val account = signIn()
        await { users.refresh() }
        // UserAccount builds this suffix as underscore, userId, underscore, communityId, so
        // signIn's defaults give _005A_0DB1 as the expected user id.
        assertEquals(account.communityLevelFilenameSuffix, (users.user as User.LoggedIn).userId)
        assertTrue(users.isLoggedIn.value)
        assertEquals("token-1", users.authKey.first())
        // getInstance keeps one manager per suffix, so identity holds only if the manager of this
        // same account was taken.
        assertSame(SalesforceAnalyticsManager.getInstance(account), users.analyticsManager.value)
    }

    @Test
    fun anAccountWithoutClientInfoIsAGuest() {
        // A null token makes ClientManager.peekRestClient throw AccountInfoNotFoundException. The
        // manager is then expected to give a guest and to log a SessionAccountNotFound event in
        // the guest analytics store.
        signIn(token = null)
        await { users.refresh() }
        assertEquals(User.Guest, users.user)
        assertTrue(GlobalMarker.SessionAccountNotFound.name in eventNames())
    }

    @Test
    fun collectingSessionUpdatesRunsTheRefreshLoop() {
        val collection = BackgroundScope.launch { users.sessionUpdates.collect {} }
        settle { users.ready.value }
        // No refresh is called after this, so the LoggedIn user awaited next can only come from
        // the collected loop.
        signIn()
        settle { users.user is User.LoggedIn }
        settle(1500)
        assertEquals("an unchanged account keeps its client", "${COMMUNITY}topics", await { users.resolveUrl("topics") })
        collection.cancel()
        settle(500)
        // With collection cancelled, clearing the account must change nothing for 2.5 s, showing
        // that no refresh runs without a collector.
        sdk.userAccountManager.currentUser = null
        settle(2500)
        assertTrue("the loop has stopped", users.user is User.LoggedIn)
    }

    @Test
    fun logoutCleansTheSignedInSession() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).get()
        await { users.refresh() }
        cookies.setCookie(COMMUNITY, "a=1")
        await { users.logout(activity, false) }
        assertNull("a guest only loses the cookies", cookies.getCookie(COMMUNITY))
        signIn()
        await { users.refresh() }
        GlobalServices.navigationMemory.remember("[]")
        cookies.setCookie(COMMUNITY, "a=1")
        await { users.logout(activity, false) }
        assertEquals(User.Guest, users.user)
        assertNull(sdk.userAccountManager.currentUser)
        assertEquals(ShouldRemember, GlobalServices.navigationMemory.get())
        assertNull(cookies.getCookie(COMMUNITY))
    }

    @Test
    fun loginStartsTheLoginActivity() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).get()
        users.login(activity, appRestartNecessary = true)
        // peekNextStartedActivity waits without consuming the intent, and nextStartedActivity then
        // takes it.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The start comes from an activity, so exactly REORDER_TO_FRONT is expected, with no
        // NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.flags)
        assertTrue(intent.getBooleanExtra("com.obnerex.community.navigation.restartNecessary", false))
        assertEquals(COMMUNITY, intent.getStringExtra("loginUrl"))
        // The application is not an activity, and Android needs FLAG_ACTIVITY_NEW_TASK to start
        // one from it, so that flag is expected as well.
        users.login(RuntimeEnvironment.getApplication())
        settle { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.flags)
    }

    @Test
    fun frontDoorUrlsAndCredentials() {
        assertEquals("topics", await { users.resolveUrl("topics") })
        assertEquals("{}", users.jsonCredentials.toString())
        assertFalse(await { users.setCookies() })
        signIn()
        await { users.refresh() }
        // Signed in, the front-door URL carries the token as sid and COMMUNITY, percent-encoded,
        // as retURL.
        assertEquals("https://org.example.com/secur/frontdoor.jsp?&sid=token-1&retURL=https%3A%2F%2Fcommunity.example.com%2Fs%2F&display=touch", await { users.getFrontdoorUrl(COMMUNITY) })
        assertEquals("${COMMUNITY}topics", await { users.resolveUrl("topics") })
        assertEquals("token-1", users.jsonCredentials.getString("accessToken"))
        assertTrue(await { users.setCookies() })
        assertEquals("sid=token-1", cookies.getCookie("https://org.example.com"))
    }
}
