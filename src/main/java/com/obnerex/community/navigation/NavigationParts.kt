/*
 * Small pieces of the tab navigation: interfaces for waiting on page loads and for loading URLs,
 * the fragment list with its current index, a matcher from URL to tab, the creator of tab
 * fragments, a one-time holder for the entry link, and a notifications refresher.
 * NavFragmentManager keeps its list in a StateFlow, so callers of current and first suspend until
 * the list has tabs. Its other readers take the list as it is at the moment of reading.
 */
package com.obnerex.community.navigation

import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.deeplink.DeepLink
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

interface UrlLoaderAwaitLoadedCallback {
    suspend fun awaitBootstrapped(): String
    suspend fun awaitJSReady()
    suspend fun awaitVisuallyReady()
}

interface WebViewUrlLoader {
    suspend fun loadUrl(url: URI)
    suspend fun openRecord(pageRef: String)
}

interface NavigationPosition {
    suspend fun current(): CommunityWebViewFragment
    suspend fun first(): CommunityWebViewFragment
    suspend fun isWebViewFragment(): Boolean
    fun isReady(): Boolean
}

enum class UiState { NotBuilt, Building, Built }

/** The bottom bar's last item when the tabs do not all fit. */
const val MORE_TAB_ID = 1000

fun MenuItem.isMoreTab() = itemId == MORE_TAB_ID

/**
 * The tab fragments in order, and the index of the current one. current() and first() wait until
 * there are tabs.
 */
class NavFragmentManager {
    private val fragments = MutableStateFlow<List<Fragment>>(emptyList())
    /**
     * Set by TabNavigator2.show; current() indexes the list with it and does no check, so it must
     * stay below the tab count.
     */
    var currentIndex = 0

    fun set(tabs: List<Fragment>) {
        fragments.value = tabs
    }

    fun count() = fragments.value.size

    fun toList() = fragments.value

    suspend fun current() = fragments.first { it.isNotEmpty() }[currentIndex] as CommunityWebViewFragment

    suspend fun first() = fragments.first { it.isNotEmpty() }[0] as CommunityWebViewFragment

    /**
     * Unlike current, this does not wait; with no tabs yet it returns false.
     */
    suspend fun isWebViewFragment() = fragments.value.getOrNull(currentIndex) is CommunityWebViewFragment

    fun isReady() = count() > 0
}

/** Finds the tab whose location is the page of a URL: same scheme, host and path. */
internal class NavFragmentUrlMatcher(private val navFragmentManager: NavFragmentManager) {
    fun indexOf(url: URI) = navFragmentManager.toList().indexOfFirst { fragment ->
        (fragment as? CommunityWebViewFragment)?.location?.let {
            // Port, query and fragment are ignored, and trailing slashes are dropped: /s/groups/
            // matches /s/groups, /s/groups/x does not, and no match gives -1.
            it.scheme == url.scheme && it.host == url.host && it.path.trimEnd('/') == url.path.trimEnd('/')
        } == true
    }
}

internal class NativeNavigationCommunityFragmentCreator {
    fun create(activity: CommunitiesWebviewActivity, url: URI, shouldLoad: Boolean) =
        CommunityWebViewFragment.newInstance(url, shouldLoad, activity)
}

/**
 * Keeps the entry link (or none) that started the activity until consume hands it over, once.
 */
internal class EntryStateManager {
    private var pending = false
    private var deepLink: DeepLink? = null

    @Synchronized
    fun moveToNextState(deepLink: DeepLink?) {
        pending = true
        this.deepLink = deepLink
    }

    fun consume(block: (DeepLink?) -> Unit) {
        // Only the read and reset of the flag hold the lock, and block runs outside it; a second
        // consume before the next moveToNextState returns without calling block.
        val entry = synchronized(this) {
            if (!pending) return
            pending = false
            deepLink
        }
        block(entry)
    }
}

/** Asks a tab's page to refresh its notifications. */
internal class NotificationsRefresher(private val fragment: CommunityWebViewFragment) {
    suspend fun refresh() = withContext(Dispatchers.Main) {
        // Switches to Dispatchers.Main so the script runs on the main thread, whichever thread
        // called refresh.
        fragment.engine.jsEvaluator.evaluateJavaScript(fragment.engine, JavaScriptAPI.refreshNotifications)
    }
}
