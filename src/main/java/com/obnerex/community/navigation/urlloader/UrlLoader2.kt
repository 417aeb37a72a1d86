/*
 * Loads a tab's WebView through a small suspend API. loadUrl sends the tab home through the front
 * door and times the load under a marker. openRecord makes sure the start page is showing and its
 * JS is ready before the page opens a record. reset reloads the tab's current location.
 * FrontDoorManager waits until the user is known before it decides whether to rewrite a URL.
 */
package com.obnerex.community.navigation.urlloader

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import com.obnerex.community.navigation.UrlLoaderAwaitLoadedCallback
import com.obnerex.community.navigation.WebViewUrlLoader
import com.obnerex.community.webview.CommunityWebViewClient
import java.net.URI

interface UrlLoader2 {
    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult
    suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult
    suspend fun reset()
}

enum class LoadUrlMode { Home }

enum class LoadUrlResult { Loaded, NoDestination }

enum class OpenRecordResult { Opened, OpenedAfterLoadingStartPage }

/**
 * A signed-in user reaches a page through the front door, which opens their session on it. The
 * session is awaited first, so that a signed-in user is known as such.
 */
class FrontDoorManager {
    /**
     * A guest, or any user who is not LoggedIn once the session is ready, gets the URL back
     * unchanged.
     */
    suspend fun frontdoorUrl(url: String): String = GlobalServices.userManager.let {
        it.awaitUserReady()
        if (it.user is User.LoggedIn) it.getFrontdoorUrl(url) else url
    }
}

/**
 * Loads a tab's pages: Home is its start destination (its location when it has none).
 */
internal class UrlLoader2Impl(
    private val locationProvider: () -> URI?,
    private val startDestination: URI?,
    private val frontdoorManager: FrontDoorManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val webViewUrlLoader: WebViewUrlLoader,
    private val communityWebViewClient: CommunityWebViewClient,
    private val urlLoaderCallback: UrlLoaderAwaitLoadedCallback,
) : UrlLoader2 {
    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult {
        // startDestination wins over the current location; with neither, nothing is loaded and no
        // marker is started.
        val home = startDestination ?: locationProvider() ?: return LoadUrlResult.NoDestination
        markerScope.start(GlobalMarker.UrlLoaderLoadUrl, block = { it.attributes(org.json.JSONObject().put("mode", mode.name)) })
        // The marker's span includes the wait for the user to be ready, because frontdoorUrl
        // suspends until then.
        webViewUrlLoader.loadUrl(URI(frontdoorManager.frontdoorUrl(home.toString())))
        markerScope.end(GlobalMarker.UrlLoaderLoadUrl)
        return LoadUrlResult.Loaded
    }

    /** The record opens once the start page's JS is ready. */
    override suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult {
        // This is an exact string match, so a trailing slash or any other difference in spelling
        // counts as being off the start page, and the start page is loaded again.
        val onStartPage = communityWebViewClient.pageUrl == startPage.toString()
        if (!onStartPage) webViewUrlLoader.loadUrl(startPage)
        // Awaited on both paths, so this method never asks the page to open a record before its JS
        // has reported ready.
        urlLoaderCallback.awaitJSReady()
        webViewUrlLoader.openRecord(pageRef)
        return if (onStartPage) OpenRecordResult.Opened else OpenRecordResult.OpenedAfterLoadingStartPage
    }

    override suspend fun reset() {
        // Loads the location directly, without the front door; with no location, nothing happens.
        locationProvider()?.let { webViewUrlLoader.loadUrl(it) }
    }
}
