/*
 * Builds the tab screen in two steps. initFragment puts one loading fragment on screen early.
 * buildUi later reads the tab list, creates one fragment per tab (reusing the early one for tab
 * 0), hands the fragments to NavFragmentManager, fills the bar and shows the tab that matches the
 * first URL. Fragments are added directly to the activity's container, and the fragment work runs
 * in AppScope's context.
 */
package com.obnerex.community.navigation

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.NavigationMemoryResult
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.AppScope
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Builds the tabs: the list (label and URL relative to the community) is the one remembered for the
 * current community, else the default in res/raw/default_tabs.json, which is then remembered.
 */
internal class UiLoader(
    private val navFragmentCreator: NativeNavigationCommunityFragmentCreator,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val navFragmentManager: NavFragmentManager,
    private val tabNavigator2: TabNavigator2,
    private val urlMatcher: NavFragmentUrlMatcher,
) {
    /** The tab that initFragment put on screen before the list was built. */
    private var firstFragment: CommunityWebViewFragment? = null

    suspend fun initFragment(activity: CommunitiesWebviewActivity, firstUrl: URI) = withContext(AppScope.coroutineContext) {
        // Later calls keep the existing fragment, so the early page is created once per UiLoader.
        if (firstFragment == null) {
            firstFragment = navFragmentCreator.create(activity, firstUrl, shouldLoad = true).also { add(activity, it) }
        }
    }

    /**
     * One fragment per tab, the first from initFragment when there is one. firstUrl is loaded in
     * the tab that it matches, else in the first (through the front door when signed in), and that
     * tab is shown.
     */
    suspend fun buildUi(activity: CommunitiesWebviewActivity, firstUrl: URI) {
        val tabs = readTabs(activity)
        // The front door URL is what gets loaded when the chosen tab is not already showing
        // firstUrl.
        val start = URI(GlobalServices.frontDoorManager.frontdoorUrl(firstUrl.toString()))
        withContext(AppScope.coroutineContext) {
            // Tab 0 reuses the early fragment and only takes the tab's URL as its location,
            // without loading it; the other tabs are created with shouldLoad false.
            val fragments = tabs.mapIndexed { index, (_, url) ->
                firstFragment?.takeIf { index == 0 }?.also { it.location = url }
                    ?: navFragmentCreator.create(activity, url, shouldLoad = false).also { add(activity, it) }
            }
            navFragmentManager.set(fragments)
            tabNavigator2.fillBar(activity, tabs.map { it.first })
            // Example: with tabs at /s/ and /s/groups, a firstUrl of .../s/groups/ gives 1; no
            // match gives -1, raised to 0, which is the first tab.
            val index = urlMatcher.indexOf(firstUrl).coerceAtLeast(0)
            // The comparison is exact, so the load is skipped only when the web view's URL equals
            // firstUrl's string; the same page with a different query still loads start.
            if (fragments[index].engine.url != firstUrl.toString()) fragments[index].loadUrl(start)
            tabNavigator2.show(activity, index)
        }
    }

    /** Reloads the first tab when its page has finished loading. */
    fun refreshFirstTab() {
        // Falls back to the list's first tab when initFragment never ran, and does nothing when
        // there are no tabs.
        val first = firstFragment ?: navFragmentManager.toList().firstOrNull() as? CommunityWebViewFragment ?: return
        // Only a tab whose page has finished loading is reset, so a load still in progress is not
        // restarted.
        if (first.engine.webviewClient.finished) AppScope.launch { first.reset() }
    }

    private suspend fun readTabs(activity: CommunitiesWebviewActivity): List<Pair<String, URI>> {
        val json = when (val remembered = GlobalServices.navigationMemory.get()) {
            is NavigationMemoryResult.Remembered -> remembered.json
            NavigationMemoryResult.ShouldRemember -> {
                markerScope.mark(GlobalMarker.NativeNavigationDefaultTabs)
                activity.resources.openRawResource(R.raw.default_tabs).bufferedReader().use { it.readText() }
                    .also { GlobalServices.navigationMemory.remember(it) }
            }
        }
        val community = URI(activity.unauthenticatedStartPage)
        val tabs = JSONArray(json)
        return (0 until tabs.length()).map { tabs.getJSONObject(it) }
            .map { it.getString("label") to community.resolve(it.getString("url")) }
    }

    /**
     * commitNowAllowingStateLoss adds the fragment at once, so it is in place before the caller
     * uses it, and it does not throw after the activity has saved its state.
     */
    private fun add(activity: CommunitiesWebviewActivity, fragment: CommunityWebViewFragment) =
        activity.supportFragmentManager.beginTransaction().add(activity.binding.container.id, fragment).commitNowAllowingStateLoss()
}
