/*
 * Drives CommunitiesWebviewActivity through its NativeNavigationManager. It covers the one-time UI
 * build, links that stay in the app, leave it or log out, record links, and the bottom bar with
 * its More menu. It also covers later intents, broadcasts, reloads and sign-in. Assertions read
 * what a user would see (the selected tab, each tab's loaded URL and engine visibility, started
 * activities and dialogs) plus the marker events and cookies the app leaves behind.
 */
package com.obnerex.community

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.deeplink.DeepLinkManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.navigation.MORE_TAB_ID
import com.obnerex.community.navigation.NativeNavigationManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.ui.LoginActivity
import java.net.URI
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Built on COMMUNITY, so Location2.of sorts it as WithinApp, and tab 2 takes it.
 */
const val QUESTIONS = "${COMMUNITY}questions"
/**
 * The path that Location2.of sorts as Logout on the community's host.
 */
const val LOGOUT = "https://community.example.com/secur/logout.jsp"

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    private fun CommunitiesWebviewActivity.selected() = binding.bottomNavigation.selectedItemId
    /**
     * Counts UI builds by their NativeNavigationBuiltUi events.
     */
    private fun builds() = eventNames().count { it == GlobalMarker.NativeNavigationBuiltUi.name }

    @Test
    fun theUiIsBuiltOnceAndLaterLinksAreShown() = launch().use { controller ->
        val activity = controller.get()
        // The UI is built at launch while no one is signed in, as the event's authState records.
        assertEquals("NotLoggedIn", events().single { it.name == "NativeNavigationBuiltUi" }.attributes.getString("authState"))
        activity.nativeNavigationManager.show(activity, URI(TOPICS))
        settle { activity.selected() == 1 && activity.tabs()[1].loaded == TOPICS }
        activity.nativeNavigationManager.show(activity, URI("mailto:b@example.com"))
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("mailto:b@example.com", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(1, builds())
        // Each of the two show calls marks one AppDeepLink event.
        assertEquals(2, eventNames().count { it == GlobalMarker.AppDeepLink.name })
        // Only a race between two entries reaches a second build; it is called here directly.
        val buildUi = NativeNavigationManager::class.java.getDeclaredMethod(
            "buildUi", CommunitiesWebviewActivity::class.java, URI::class.java, Continuation::class.java,
        ).apply { isAccessible = true }
        await { suspendCoroutineUninterceptedOrReturn<Any?> { buildUi.invoke(activity.nativeNavigationManager, activity, URI(COMMUNITY), it) } }
        assertTrue(GlobalMarker.NativeNavigationNotBuildingUi.name in eventNames())
        // The second call is turned away with NativeNavigationNotBuildingUi, and the build count
        // stays at one.
        assertEquals(1, builds())
    }

    @Test
    fun aLinkIntoTheAppBuildsTheUi() {
        launch(view(QUESTIONS)).use { controller ->
            assertEquals(2, controller.get().selected())
            // A link straight into a tab loads only that tab.
            assertEquals(listOf(null, null, QUESTIONS, null), controller.get().tabs().map { it.loaded })
        }
        launch(view(QUESTIONS).putExtra(DeepLinkManager.EXTRA_NOTIFICATION, true)).use { controller ->
            val activity = controller.get()
            settle { activity.selected() == 2 && activity.tabs()[2].loaded == QUESTIONS }
            // A notification link also loads Home in tab 0 and marks AppPushNotification.
            assertEquals(COMMUNITY, activity.tabs()[0].loaded)
            assertTrue(GlobalMarker.AppPushNotification.name in eventNames())
        }
        launch(view("${COMMUNITY}login/?a=1")).use { controller ->
            settle { shadowOf(controller.get()).peekNextStartedActivity() != null }
            // The community's login path starts the SDK's LoginActivity instead of loading in a
            // tab.
            assertEquals(LoginActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun linksThatLeaveTheAppAreShownThenTheUiIsBuilt() {
        for (url in listOf("mailto:a@example.com", "https://www.example.net/", "https://help.example.org/a", "https://events.example.com/x")) {
            launch(view(url)).use { controller ->
                val activity = controller.get()
                settle { shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null }
                val started = shadowOf(activity).nextStartedActivity
                val inApp = ShadowDialog.getLatestDialog()?.window?.decorView?.webViews()?.single()
                when (url) {
                    "mailto:a@example.com" -> assertEquals(url, started.dataString)
                    "https://www.example.net/" -> assertTrue(started.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
                    else -> assertEquals(url, shadowOf(inApp).lastLoadedUrl)
                }
                // Leaving the app still loads Home in tab 0 behind it.
                assertEquals(COMMUNITY, activity.tabs()[0].loaded)
            }
            // Clears the dialog record, so the next link's check cannot see this link's dialog.
            ShadowDialog.reset()
        }
        launch().use { controller ->
            CookieManager.getInstance().setCookie(COMMUNITY, "c=1")
            controller.get().nativeNavigationManager.show(controller.get(), URI("https://events.example.com/y"))
            settle { ShadowDialog.getLatestDialog() != null }
            // The host under the community's parent domain ends up carrying the cookie set for
            // COMMUNITY.
            assertEquals("c=1", CookieManager.getInstance().getCookie("https://events.example.com/y"))
        }
    }

    @Test
    fun aLogoutLink() {
        Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, view(LOGOUT)).setup().use { controller ->
            val activity = controller.get()
            // A logout link at start finishes the activity, drops its intent and starts a fresh
            // CommunitiesWebviewActivity.
            settle { activity.isFinishing }
            assertNull(activity.intent)
            assertEquals(CommunitiesWebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        launch().use { controller ->
            val activity = controller.get()
            activity.nativeNavigationManager.show(activity, URI(LOGOUT))
            // Once the app is running, the logout page loads in tab 0 and tab 1 still loads
            // Topics.
            settle { activity.tabs()[0].loaded == LOGOUT && activity.tabs()[1].loaded == TOPICS }
            assertEquals(TOPICS, activity.tabs()[1].loaded)
        }
    }

    @Test
    fun aRecordLinkOpensInTheCurrentTab() = launch(Intent().putExtra(DeepLinkManager.EXTRA_PAGE_REF, "ref")).use { controller ->
        val tab = controller.get().tabs()[0]
        // onJSReady is called on each try, because the record opens only after the page's JS
        // reports ready.
        settle { tab.engine.internalBridgeJsInterface.onJSReady().let { shadowOf(tab.engine).lastEvaluatedJavascript != null } }
        // The record opens through JavaScriptAPI.navigateTo with the page ref from the intent.
        assertEquals(JavaScriptAPI.navigateTo("ref"), shadowOf(tab.engine).lastEvaluatedJavascript)
    }

    @Test
    fun theBottomBar() {
        launch().use { controller ->
            val activity = controller.get()
            activity.binding.bottomNavigation.selectedItemId = 1
            settle { activity.tabs()[1].loaded == TOPICS }
            // Only the selected tab's engine is visible.
            assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), activity.tabs().map { it.engine.visibility })
            activity.tabs()[1].engine.loadUrl("$TOPICS/1")
            // Selecting the current tab again brings it back from $TOPICS/1 to Topics.
            activity.binding.bottomNavigation.selectedItemId = 1
            settle { activity.tabs()[1].loaded == TOPICS }
            assertEquals(TOPICS, activity.tabs()[1].loaded)
        }
        // Six remembered tabs, T1 to T6, stored as a JSON list of label and url.
        GlobalServices.navigationMemory.remember((1..6).joinToString(",", "[", "]") { """{"label": "T$it", "url": "t$it"}""" })
        launch(tabs = 6).use { controller ->
            val activity = controller.get()
            // With more than five tabs, the bar shows four plus a More item that lists the rest in
            // a popup.
            assertEquals(listOf("T1", "T2", "T3", "T4", "More"), (0 until 5).map { activity.binding.bottomNavigation.menu.getItem(it).title.toString() })
            activity.binding.bottomNavigation.selectedItemId = MORE_TAB_ID
            val more = ShadowPopupMenu.getLatestPopupMenu()
            assertEquals("T5 T6", (0 until more.menu.size()).joinToString(" ") { more.menu.getItem(it).title.toString() })
            // Picking T6, the popup's second item, shows tab 5 and hides Home.
            shadowOf(more).onMenuItemClickListener.onMenuItemClick(more.menu.getItem(1))
            assertEquals(View.VISIBLE, activity.tabs()[5].engine.visibility)
            assertEquals(View.GONE, activity.tabs()[0].engine.visibility)
        }
    }

    @Test
    fun laterIntentsBroadcastsAndReloads() = launch().use { controller ->
        val activity = controller.get()
        val navigation = activity.nativeNavigationManager
        controller.newIntent(view(QUESTIONS))
        // The new intent is not acted on while the activity keeps running: after 300 ms Home is
        // still selected, and only the pause and resume apply it.
        settle(300)
        assertEquals(0, activity.selected())
        controller.pause().resume()
        settle { activity.selected() == 2 && activity.tabs()[2].loaded == QUESTIONS }
        // The update-background-tabs broadcast loads Topics in background tab 1.
        activity.sendBroadcast(Intent("com.obnerex.community.navigation.updatebackgroundtabs"))
        settle { activity.tabs()[1].loaded == TOPICS }
        activity.tabs()[2].engine.loadUrl("$QUESTIONS/1")
        // reloadUrl returns the current tab from $QUESTIONS/1 to its root.
        await { navigation.reloadUrl(activity) }
        assertEquals(QUESTIONS, activity.tabs()[2].loaded)
        await { navigation.refreshNotifications() }
        assertNull("only for a signed-in user", shadowOf(activity.tabs()[0].engine).lastEvaluatedJavascript)
        val account = signIn()
        settle { GlobalMarker.NativeNavigationReloadUi.name in eventNames(SalesforceAnalyticsManager.getInstance(account)) }
        // Signing in rebuilds the UI under the account's analytics manager and sets the sid cookie
        // in the form ReducedUserAccount writes.
        settle { CookieManager.getInstance().getCookie(COMMUNITY) == "sid=token-1" }
        assertEquals("sid=token-1", CookieManager.getInstance().getCookie(COMMUNITY))
        await { navigation.refreshNotifications() }
        // Once signed in, refreshNotifications runs its script in the Home tab.
        assertEquals(JavaScriptAPI.refreshNotifications, shadowOf(activity.tabs()[0].engine).lastEvaluatedJavascript)
    }

    @Test
    fun theFirstTabBeforeTheUi() = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).create().use { controller ->
        val activity = controller.get()
        await { activity.nativeNavigationManager.initFragment(activity, URI(COMMUNITY)) }
        settle { activity.tabs().singleOrNull()?.loaded == COMMUNITY }
        val first = activity.tabs().single()
        first.engine.loadUrl("$COMMUNITY/1")
        // The finish is reported by hand, so the tab sees its page as finished at $COMMUNITY/1.
        first.engine.webviewClient.onPageFinished(first.engine, "$COMMUNITY/1")
        activity.sendBroadcast(Intent("com.obnerex.community.navigation.updatebackgroundtabs"))
        // The broadcast brings the first tab back to COMMUNITY.
        settle { first.loaded == COMMUNITY }
        assertEquals(COMMUNITY, first.loaded)
        controller.start().resume()
        // Starting and resuming builds the four-tab UI around the tab that already exists.
        settle { activity.tabs().size == 4 }
        assertSame("the UI keeps it as its first tab", first, activity.tabs()[0])
    }
}
