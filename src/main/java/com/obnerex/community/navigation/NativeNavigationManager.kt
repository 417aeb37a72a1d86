/*
 * Builds the activity's tabbed WebView UI and routes each incoming deep link to a tab, the
 * activity, or login. onCreate parses the launch intent into entryStateManager, and onNewIntent
 * does the same for later intents. onResume consumes that link and, on BackgroundScope, runs
 * onBuildUi, which dispatches on the link type and on uiState. buildUi moves uiState from NotBuilt
 * to Building to Built around uiLoader.buildUi. The matcher, tab navigator and loader all work on
 * the one navFragmentManager passed in here. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.obnerex.community.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.deeplink.Source
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.Location2

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.URI

/**
 * Responsible for the UI navigation of the activity.
 * Manages the display of the tab bar, and intercepts urls for "internal" vs "external" pages.
 */

class NativeNavigationManager(
    private val userManager: CommunityUserManager,
    markerScope: MarkerScope<GlobalMarker>,
    private val navFragmentManager: NavFragmentManager = NavFragmentManager(),
) : NavigationPosition, MarkerScope<GlobalMarker> by markerScope {
    private val navFragmentCreator = NativeNavigationCommunityFragmentCreator()
    /**
     * urlMatcher, tabNavigator2 and uiLoader are all given this same navFragmentManager, so
     * fragments added by one are visible to the others.
     */
    private val urlMatcher = NavFragmentUrlMatcher(navFragmentManager)
    private val tabNavigator2 = TabNavigator2(navFragmentManager, urlMatcher, markerScope)
    private val uiLoader =
        UiLoader(
            navFragmentCreator,
            markerScope,
            navFragmentManager,
            tabNavigator2,
            urlMatcher
        )
    /**
     * Only buildUi assigns this, and nothing in this class moves it back to NotBuilt.
     */
    private var uiState: UiState = UiState.NotBuilt
    /**
     * Holds the link parsed in onCreate or onNewIntent until onResume passes it to
     * refreshIfNeededAndBuildUi through consume.
     */
    private val entryStateManager = EntryStateManager()
    private val updateTabsReceiver = UpdateTabsReceiver()

    /**
     * Although declared suspend, this returns as soon as the job is launched on AppScope and does
     * not wait for uiLoader.initFragment to finish.
     */
    suspend fun initFragment(
        activity: CommunitiesWebviewActivity,
        firstUrl: URI,
    ) {
        AppScope.launch {
            uiLoader.initFragment(activity, firstUrl)
        }
    }

    /**
     * Main method for presenting the UI (tabs and WebViews) to the user. Checks the navigation
     * entry to determine if the user arrived at the app via a specific link. If not, plays back
     * the default tabs that were in the configuration.
     * @param activity Main activity
     * @param deepLink Link the user used to arrive at this app, if any.
     */
    private suspend fun onBuildUi(
        activity: CommunitiesWebviewActivity,
        deepLink: DeepLink?,
    ) {
        if (deepLink != null) {
            // A link with source Unknown is recorded as an app deep link, and any other source as
            // a push notification; the source enum name is attached as the "source" attribute.
            mark(
                when (deepLink.source) {
                    Source.Unknown ->
                        GlobalMarker.AppDeepLink

                    else ->
                        GlobalMarker.AppPushNotification
                },
            ) { builder ->
                builder.attributes(JSONObject().put("source", deepLink.source.name))
            }
        }
        when (deepLink) {
            null -> onNoDeepLink(activity)

            is DeepLink.Location -> onLocation(activity, deepLink)

            is DeepLink.PageRef -> onPageRef(activity, deepLink)
        }
    }

    private suspend fun onLocation(
        activity: CommunitiesWebviewActivity,
        deepLink: DeepLink.Location,
    ) {
        val location = deepLink.location
        // While the UI is Building, a Location link is dropped without being shown.
        when (uiState) {
            UiState.Building -> {
            }

            // Once built, WithinApp and Logout go through the tab navigator, and every other
            // managed kind is handed to the activity.
            UiState.Built -> {
                when (location) {
                    is Location2.Managed.WithinApp -> showWithinApp(activity, location)
                    is Location2.Managed.External -> activity.show(location)
                    is Location2.Managed.ExternalBrowser -> activity.show(location)
                    is Location2.Managed.InAppBrowser -> activity.show(location)
                    is Location2.Managed.SharedCookie -> activity.show(location)
                    is Location2.Managed.Logout -> showWithinApp(activity, location)
                }
            }

            UiState.NotBuilt -> {
                when (location) {
                    is Location2.Managed.WithinApp -> {
                        // A Notification link builds the default tabs from the start page, while
                        // other sources build with the link itself as the first URL; both then
                        // call showWithinApp to select its tab.
                        if (deepLink.source == Source.Notification) {
                            buildUi(activity)
                        } else {
                            buildUi(activity, location.managedUrl.value)
                        }
                        showWithinApp(activity, location.managedUrl.value)
                    }
                    is Location2.Managed.External -> {
                        // For each non-app kind, the page is shown first and the default tabs are
                        // built after it.
                        activity.show(location)
                        buildUi(activity)
                    }
                    is Location2.Managed.ExternalBrowser -> {
                        activity.show(location)
                        buildUi(activity)
                    }
                    is Location2.Managed.InAppBrowser -> {
                        activity.show(location)
                        buildUi(activity)
                    }
                    is Location2.Managed.SharedCookie -> {
                        activity.show(location)
                        buildUi(activity)
                    }
                    is Location2.Managed.Logout -> {
                        // Clears the activity's intent before finishAndRecreate, so anything that
                        // reads activity.intent afterwards gets null instead of the logout link.
                        activity.intent = null
                        activity.finishAndRecreate()
                    }
                }
            }
        }
    }

    private suspend fun onPageRef(
        activity: CommunitiesWebviewActivity,
        pageRef: DeepLink.PageRef,
    ) {
        // Building drops the record, NotBuilt builds the default UI first, and Built opens the
        // record right away.
        when (uiState) {
            UiState.Building -> return
            UiState.Built -> {
            }
            UiState.NotBuilt -> {
                buildUi(activity)
            }
        }
        GlobalServices.logger.i("Navigating to PageRef: ${pageRef.pageRef}")
        tabNavigator2.openRecord(activity, pageRef.pageRef)
    }

    private suspend fun onNoDeepLink(activity: CommunitiesWebviewActivity) {
        // Only the first call, while NotBuilt, builds anything, so repeated resumes without a link
        // do nothing.
        when (uiState) {
            UiState.Building -> return
            UiState.Built -> return
            UiState.NotBuilt -> {
                buildUi(activity)
            }
        }
    }

    private suspend fun showWithinApp(
        activity: CommunitiesWebviewActivity,
        location: URI,
    ) {
        // A login page URL starts userManager.login instead of opening a tab; any other URL is
        // shown and then forced into its tab.
        if (!isLoginUrl(location, activity)) {
            tabNavigator2.showTab(activity, location)
            tabNavigator2.forceTab(activity, location)
        } else {
            mark(GlobalMarker.NativeNavigationLaunchLogin)
            userManager.login(activity)
        }
    }

    private suspend fun showWithinApp(
        activity: CommunitiesWebviewActivity,
        location: Location2.Managed.WithinApp,
    ) = showWithinApp(activity, location.managedUrl.value)

    private suspend fun showWithinApp(
        activity: CommunitiesWebviewActivity,
        location: Location2.Managed.Logout,
    ) {
        // Loads the logout URL in a tab and then refreshes the background tabs.
        tabNavigator2.forceTab(activity, location.logoutUrl)
        refreshBackgroundTabs()
    }

    private fun isLoginUrl(
        url: URI,
        activity: CommunitiesWebviewActivity,
    ): Boolean {
        // Returns false when there is no authConfig or no loginPageUrl. A malformed loginPageUrl
        // makes the URI constructor throw.
        val loginUri = activity.authConfig?.loginPageUrl?.let { URI(it) } ?: return false
        return url.scheme == loginUri.scheme && url.host == loginUri.host && url.path == loginUri.path
    }

    /**
     * The default first URL is read from the activity each time buildUi is called.
     */
    private suspend fun buildUi(
        activity: CommunitiesWebviewActivity,
        firstUrl: URI = URI(activity.unauthenticatedStartPage),
    ) {
        // A second call made while Building or Built logs a warning and leaves the existing UI as
        // it is.
        when (uiState) {
            UiState.Building, UiState.Built -> {
                markWarn(GlobalMarker.NativeNavigationNotBuildingUi)
                return
            }

            else -> {}
        }
        start(GlobalMarker.NativeNavigationBuiltUi)
        // Set before the suspending load so that link handlers running meanwhile see Building and
        // back off.
        uiState = UiState.Building
        uiLoader.buildUi(activity, firstUrl)
        // If uiLoader.buildUi throws, this line is skipped and uiState stays Building.
        uiState = UiState.Built
        end(GlobalMarker.NativeNavigationBuiltUi) { builder ->
            builder.setEventAttributes(buildEventAttr(userManager))
        }
    }

    suspend fun onUserSwitched(activity: CommunitiesWebviewActivity) {
        // Runs the mark and the reload in BackgroundScope's coroutine context.
        withContext(BackgroundScope.coroutineContext) {
            mark(GlobalMarker.NativeNavigationReloadUi)
            activity.reloadCommunity()
        }
    }

    suspend fun reloadUrl(activity: CommunitiesWebviewActivity) {
        tabNavigator2.resetTab(activity)
    }

    suspend fun refreshNotifications() {
        // Returns at once unless the user is logged in.
        if (userManager.authState != AuthState.IsLoggedIn) return
        GlobalServices.logger.i("Refreshing notification tray icon")
        // Copies the fragment list while holding the manager's lock, then refreshes only the
        // CommunityWebViewFragment entries outside the lock.
        synchronized(navFragmentManager) { navFragmentManager.toList() }
            .filterIsInstance<CommunityWebViewFragment>()
            .forEach { fragment -> fragment.refreshNotifications() }
    }

    private fun refreshIfNeededAndBuildUi(
        activity: CommunitiesWebviewActivity,
        deepLink: DeepLink?,
    ) {
        // Returns at once; the launched job marks the session refresh, builds or navigates, and
        // then refreshes notifications, in that order.
        BackgroundScope.launch {
            mark(GlobalMarker.SessionRefreshMayStart) {}
            onBuildUi(activity, deepLink)
            refreshNotifications()
        }
    }

    suspend fun refreshBackgroundTabs() {
        tabNavigator2.refreshBackgroundTabs()
    }

    /**
     * Delegates to uiLoader.refreshFirstTab.
     */
    fun refreshOriginTabOnlyIfFinished() = uiLoader.refreshFirstTab()

    fun onDestroy(activity: CommunitiesWebviewActivity) {
        // The receiver may not be registered
        try {
            // The IllegalArgumentException from unregistering is caught and ignored.
            activity.unregisterReceiver(updateTabsReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    fun onCreate(activity: CommunitiesWebviewActivity) {
        // The link is parsed and stored here, but it is only acted on in onResume.
        entryStateManager.moveToNextState(GlobalServices.deepLinkManager.parse(activity.intent))
        activity.registerReceiver(
            updateTabsReceiver,
            IntentFilter("com.obnerex.community.navigation.updatebackgroundtabs"),
        )
        // Runs in the activity's coroutine scope.
        activity.launch { refreshBackgroundTabs() }
    }

    fun onStart(activity: CommunitiesWebviewActivity) {
        tabNavigator2.onStart(activity)
        // Returning true tells the bottom navigation to show the item as selected.
        activity.binding.bottomNavigation.setOnItemSelectedListener { item ->
            tabNavigator2.selectTab(activity, item.itemId, item.isMoreTab())
            true
        }
        activity.binding.bottomNavigation.setOnItemReselectedListener { item ->
            tabNavigator2.reselectTab(activity, item.isMoreTab())
        }
    }

    fun onResume(activity: CommunitiesWebviewActivity) {
        entryStateManager.consume { deepLink ->
            refreshIfNeededAndBuildUi(activity, deepLink)
        }
    }

    fun onNewIntent(intent: Intent) {
        // The tab navigator sees the intent before its link is stored, and the stored link is
        // acted on when onResume next consumes it.
        tabNavigator2.onNewIntent(intent)
        entryStateManager.moveToNextState(GlobalServices.deepLinkManager.parse(intent))
    }

    fun show(
        activity: CommunitiesWebviewActivity,
        uri: URI,
    ) {
        // Wraps the URI as a deep link with source Unknown, so it takes the same path as a link
        // consumed in onResume.
        BackgroundScope.launch {
            refreshIfNeededAndBuildUi(
                activity,
                GlobalServices.deepLinkManager.create(uri.toString(), Source.Unknown),
            )
        }
    }

    internal fun onRequestPermissionResult(
        activity: CommunitiesWebviewActivity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Forwards the result unchanged to the activity.
        activity.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    inner class UpdateTabsReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            // With no fragments yet, only the first tab is refreshed; otherwise the background
            // tabs are refreshed on AppScope.
            if (navFragmentManager.count() == 0) {
                uiLoader.refreshFirstTab()
            } else {
                AppScope.launch { refreshBackgroundTabs() }
            }
        }
    }

    /**
     * The NavigationPosition queries below all answer from navFragmentManager.
     */
    override suspend fun current(): CommunityWebViewFragment = navFragmentManager.current()

    override suspend fun first(): CommunityWebViewFragment = navFragmentManager.first()

    override suspend fun isWebViewFragment(): Boolean = navFragmentManager.isWebViewFragment()

    override fun isReady(): Boolean = navFragmentManager.isReady()
}
