/*
 * Helpers that the Robolectric tests share. settle pumps the paused main looper with short sleeps
 * so that background work can post back to it. await starts a suspending call on the calling
 * thread and finishes it through settle. Account, activity, tab, WebView and analytics readers
 * build on these.
 */
package com.obnerex.community

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The trailing slash matters: URI.resolve("topics") against it appends, giving COMMUNITY plus
 * topics, whereas a base ending in s would have the s replaced.
 */
const val COMMUNITY = "https://community.example.com/s/"

/** Runs the main looper, with the app's background work going on, until done or the time is up. */
fun settle(millis: Long = 3000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // The test holds the main thread, so queued main-looper tasks run only when idle is called
        // here.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/** Runs a suspending call from the main thread while the main looper keeps running. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    // Unconfined starts block at once on this thread, up to its first suspension; later parts
    // resume on whichever thread resumes them.
    val result = GlobalScope.async(Dispatchers.Unconfined) { block() }
    settle(5000) { result.isCompleted }
    check(result.isCompleted) { "still running" }
    // The deferred is already complete, so runBlocking returns at once with its value or rethrows
    // its exception.
    return runBlocking { result.await() }
}

/**
 * A null token gives an account that ClientManager.peekRestClient rejects; the defaults give a
 * usable one.
 */
fun signIn(token: String? = "token-1", userId: String = "005A") =
    UserAccount(userId, token, "https://org.example.com", "0DB1", COMMUNITY)
        .also { SalesforceSDKManager.getInstance().userAccountManager.currentUser = it }

/** Starts the activity as the app does, and waits for its tabs. */
fun launch(intent: Intent? = null, tabs: Int = 4) =
    Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, intent).setup().also { controller ->
        settle { controller.get().tabs().size == tabs && controller.get().binding.bottomNavigation.menu.size() > 0 }
    }

fun CommunitiesWebviewActivity.tabs() = supportFragmentManager.fragments.filterIsInstance<CommunityWebViewFragment>()

/**
 * lastLoadedUrl is the last URL passed to loadUrl, so this reads null before any load.
 */
val CommunityWebViewFragment.loaded: String? get() = shadowOf(engine).lastLoadedUrl

fun View.webViews(): List<WebView> = if (this is WebView) listOf(this) else
    (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).webViews() } }.orEmpty()

fun events(manager: SalesforceAnalyticsManager = SalesforceAnalyticsManager.getUnauthenticatedInstance()) =
    manager.eventStoreManager.fetchAllEvents()

fun eventNames(manager: SalesforceAnalyticsManager = SalesforceAnalyticsManager.getUnauthenticatedInstance()) =
    events(manager).map { it.name }
