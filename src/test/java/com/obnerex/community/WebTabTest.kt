/*
 * Robolectric tests of CommunityWebViewFragment inside the launched main activity. They cover
 * loading and layout, showing and hiding, home with and without sign-in, opening a record,
 * notifications and links off the community. Robolectric's WebView loads no pages, so tests feed
 * page and bridge events by hand. They then read what the engine last loaded or evaluated through
 * its shadow.
 */
package com.obnerex.community

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import java.net.URI
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val TOPICS = "${COMMUNITY}topics"

@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class WebTabTest {
    @Test
    fun aTabLoadsShowsAndHides() = launch().use { controller ->
        val activity = controller.get()
        // With shouldLoad true, the tab loads TOPICS before it is added to any container, and the
        // settle waits for that.
        val tab = CommunityWebViewFragment.newInstance(URI(TOPICS), shouldLoad = true, activity)
        settle { tab.loaded == TOPICS }
        val fragments = activity.supportFragmentManager
        fragments.beginTransaction().add(activity.binding.container.id, tab).commitNow()
        val view = tab.view as ViewGroup
        assertSame(tab.engine, view.getChildAt(0))
        assertTrue(view.getChildAt(1) is ProgressBar)
        assertSame(tab.engine.internalBridgeJsInterface, shadowOf(tab.engine).getJavascriptInterface("CommunityBridge"))
        tab.hide()
        assertEquals(View.GONE, tab.engine.visibility)
        tab.show()
        assertEquals(View.VISIBLE, tab.engine.visibility)
        // apply returns the engine it destroyed; removing and re-adding the tab must then give it
        // a new engine, not the destroyed one.
        val destroyed = tab.engine.apply { destroy() }
        fragments.beginTransaction().remove(tab).commitNow()
        fragments.beginTransaction().add(activity.binding.container.id, tab).commitNow()
        assertNotSame(destroyed, tab.engine)
    }

    @Test
    fun homeIsLoadedWhenNothingOrTheFrontDoorIsShown() = launch().use { controller ->
        val tab = controller.get().tabs()[1]
        // The second tab has nothing loaded yet, so selecting it loads home, which is TOPICS here.
        tab.actionOnTabSelect()
        settle { tab.loaded != null }
        assertEquals(TOPICS, tab.loaded)
        tab.engine.loadUrl("$TOPICS/1")
        tab.actionOnTabSelect()
        // A page inside the community is kept; settle(300) gives an unwanted reload time to happen
        // before the check.
        settle(300)
        assertEquals("$TOPICS/1", tab.loaded)
        tab.engine.loadUrl("https://org.example.com/secur/frontdoor.jsp?sid=1")
        // A front-door page counts as nothing shown, so selecting the tab loads home again.
        tab.actionOnTabSelect()
        settle { tab.loaded == TOPICS }
        await { tab.reset() }
        assertEquals(TOPICS, tab.loaded)
    }

    @Test
    fun homeGoesThroughTheFrontDoorWhenSignedIn() {
        signIn()
        launch().use { controller ->
            val tab = controller.get().tabs()[1]
            // Signed in, home is expected to be the front-door URL that returns to TOPICS.
            await { tab.loadUrl(LoadUrlMode.Home) }
            assertEquals(await { GlobalServices.userManager.getFrontdoorUrl(TOPICS) }, tab.loaded)
        }
    }

    @Test
    fun aRecordOpensOnceThePageIsReady() = launch().use { controller ->
        val tab = controller.get().tabs()[0]
        // No page really loads, so the finished page is reported to the client by hand before the
        // record is asked for.
        tab.engine.webviewClient.onPageFinished(tab.engine, COMMUNITY)
        val opened = GlobalScope.async(Dispatchers.Unconfined) { tab.openRecord("ref", URI(COMMUNITY)) }
        settle(300)
        // After 300 ms the call is still pending, because it waits for the bridge's onJSReady,
        // which is sent next.
        assertFalse(opened.isCompleted)
        tab.engine.internalBridgeJsInterface.onJSReady()
        assertEquals(OpenRecordResult.Opened, await { opened.await() })
        assertEquals(JavaScriptAPI.navigateTo("ref"), shadowOf(tab.engine).lastEvaluatedJavascript)
        val elsewhere = controller.get().tabs()[1]
        val openedThere = GlobalScope.async(Dispatchers.Unconfined) { elsewhere.openRecord("ref", URI(COMMUNITY)) }
        // The second tab shows no community page yet, so it first loads COMMUNITY and opens the
        // record only after that.
        settle { elsewhere.loaded == COMMUNITY }
        elsewhere.engine.internalBridgeJsInterface.onJSReady()
        assertEquals(OpenRecordResult.OpenedAfterLoadingStartPage, await { openedThere.await() })
    }

    @Test
    fun notificationsAndLinksOffTheCommunity() = launch().use { controller ->
        val activity = controller.get()
        val tab = activity.tabs()[0]
        await { tab.refreshNotifications() }
        assertEquals(JavaScriptAPI.refreshNotifications, shadowOf(tab.engine).lastEvaluatedJavascript)
        val client = tab.engine.webviewClient
        // A community URL stays in the WebView, giving false. A mailto link is taken over, giving
        // true, and is handed to an ACTION_VIEW intent started from the activity.
        assertFalse(client.shouldOverrideUrlLoading(tab.engine, request(TOPICS)))
        assertTrue(client.shouldOverrideUrlLoading(tab.engine, request("mailto:a@example.com")))
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:a@example.com", started.action to started.dataString)
    }

    /**
     * A main-frame GET with a user gesture and no headers is enough for shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
