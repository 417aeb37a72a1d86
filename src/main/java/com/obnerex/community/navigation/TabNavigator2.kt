/*
 * Drives the bottom bar and decides which tab is visible. fillBar lays out the items. Choosing an
 * item, or an entry in the More popup, leads to show, which sets the current index in
 * NavFragmentManager, shows that tab, hides the others, checks the bar item and records a marker.
 * The remaining methods act on the current tab, on the background tabs or on all of them through
 * NavFragmentManager, and some of this work is launched in AppScope or BackgroundScope.
 */
package com.obnerex.community.navigation

import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** material's bottom bar holds five items at most. */
private const val MAX_ITEMS = 5

/**
 * Moves between the tabs. Item ids are tab indexes; with more than five tabs the fifth item is More,
 * which offers the tabs that did not fit.
 */
internal class TabNavigator2(
    private val navFragmentManager: NavFragmentManager,
    private val urlMatcher: NavFragmentUrlMatcher,
    private val markerScope: MarkerScope<GlobalMarker>,
) {
    private var labels = emptyList<String>()
    /**
     * Example: 7 labels give fits 4, so items 0 to 3 plus More; exactly 5 labels give fits 5 and
     * no More.
     */
    private val fits get() = if (labels.size > MAX_ITEMS) MAX_ITEMS - 1 else labels.size
    private val tabs get() = navFragmentManager.toList().filterIsInstance<CommunityWebViewFragment>()

    fun fillBar(activity: CommunitiesWebviewActivity, labels: List<String>) {
        this.labels = labels
        val menu = activity.binding.bottomNavigation.menu
        menu.clear()
        // The order equals the index, so each item's id and position match its tab index.
        labels.take(fits).forEachIndexed { index, label -> menu.add(Menu.NONE, index, index, label) }
        if (fits < labels.size) menu.add(Menu.NONE, MORE_TAB_ID, fits, R.string.more)
    }

    fun selectTab(activity: CommunitiesWebviewActivity, itemId: Int, isMore: Boolean) {
        if (isMore) return pickMore(activity)
        show(activity, itemId)
        // getOrNull skips actionOnTabSelect when itemId is past the list of tabs.
        tabs.getOrNull(itemId)?.actionOnTabSelect()
    }

    fun reselectTab(activity: CommunitiesWebviewActivity, isMore: Boolean) {
        if (isMore) return pickMore(activity)
        // Reselecting a normal item sends the current tab back to its home page.
        AppScope.launch { navFragmentManager.current().loadUrl(LoadUrlMode.Home) }
    }

    private fun pickMore(activity: CommunitiesWebviewActivity) = PopupMenu(activity, activity.binding.bottomNavigation).run {
        // Popup ids continue the tab indexes: with 7 labels and fits 4 the entries get ids 4, 5
        // and 6, which selectTab then treats as tab indexes.
        labels.drop(fits).forEachIndexed { index, label -> menu.add(Menu.NONE, fits + index, index, label) }
        // isMore is false, so the chosen id goes straight to show; the listener returns true to
        // mark the click as handled.
        setOnMenuItemClickListener { selectTab(activity, it.itemId, isMore = false).let { true } }
        show()
    }

    /** Shows the tab at index, hides the others and checks its item in the bar. */
    fun show(activity: CommunitiesWebviewActivity, index: Int) {
        navFragmentManager.currentIndex = index
        tabs.forEachIndexed { i, tab -> if (i == index) tab.show() else tab.hide() }
        // A tab past fits has no bar item, so More is checked instead: index 5 with fits 4 checks
        // MORE_TAB_ID.
        activity.binding.bottomNavigation.menu.findItem(if (index < fits) index else MORE_TAB_ID)?.isChecked = true
        BackgroundScope.launch { markerScope.mark(GlobalMarker.NativeNavigationTabSelected) { it.attributes(JSONObject().put("tab", index)) } }
    }

    suspend fun showTab(activity: CommunitiesWebviewActivity, uri: URI) = withContext(AppScope.coroutineContext) {
        // A URL that matches no tab leaves the current tab unchanged.
        urlMatcher.indexOf(uri).takeIf { it >= 0 }?.let { show(activity, it) }
    }

    suspend fun forceTab(activity: CommunitiesWebviewActivity, uri: URI) = navFragmentManager.current().loadUrl(uri)

    suspend fun openRecord(activity: CommunitiesWebviewActivity, pageRef: String) = navFragmentManager.current().let {
        // The record opens against the current tab's location, or against the community URL when
        // the tab has none.
        it.openRecord(pageRef, it.location ?: URI(activity.unauthenticatedStartPage))
    }

    suspend fun resetTab(activity: CommunitiesWebviewActivity) = navFragmentManager.current().reset()

    /**
     * Resets every tab except the current one, one after another.
     */
    suspend fun refreshBackgroundTabs() = tabs.filterIndexed { index, _ -> index != navFragmentManager.currentIndex }.forEach { it.reset() }

    fun onStart(activity: CommunitiesWebviewActivity) {
        // Before any tabs exist there is nothing to show; after that the stored current index is
        // shown again.
        if (navFragmentManager.isReady()) show(activity, navFragmentManager.currentIndex)
    }

    /** After a login that needs the app restarted, every tab loads afresh. */
    fun onNewIntent(intent: Intent) {
        if (intent.getBooleanExtra(RESTART_NECESSARY, false)) AppScope.launch { tabs.forEach { it.reset() } }
    }

    companion object {
        const val RESTART_NECESSARY = "com.obnerex.community.navigation.restartNecessary"
    }
}
