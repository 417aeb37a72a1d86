/*
 * Builds the process-wide services once, from CommunityApp.onCreate, and keeps them in a singleton
 * that the rest of the app reads. The order inside init matters: the community URL is published
 * and the SDK initialized before anything that needs them. The marker scope and the user manager
 * each need the other, so the marker side reaches them through lazies. The lateinit properties
 * throw if they are read before init has run.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.obnerex.community.R
import com.obnerex.community.data.Logger
import com.obnerex.community.deeplink.DeepLinkManager
import com.obnerex.community.faultcheck.NavigationMemory
import com.obnerex.community.featureflag.data.FeatureFlagDatabase
import com.obnerex.community.featureflags.FeatureFlagsServiceImpl
import com.obnerex.community.globaldata.data.GlobalDatabase
import com.obnerex.community.marker.CommunitiesMarkerManager
import com.obnerex.community.marker.CommunitiesMarkerScope
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.navigation.urlloader.FrontDoorManager
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.SessionManager
import com.obnerex.community.webview.WebKitManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.net.URI

/**
 * The services that the whole app shares, set up by init at the application's start.
 */
object GlobalServices {
    val logger = Logger()
    val frontDoorManager = FrontDoorManager()
    val webKitManager = WebKitManager()
    lateinit var deepLinkManager: DeepLinkManager
    lateinit var sessionManager: SessionManager
    lateinit var markerScope: CommunitiesMarkerScope<GlobalMarker>
    lateinit var userManager: CommunityUserManager
    lateinit var database: GlobalDatabase
    lateinit var navigationMemory: NavigationMemory
    internal lateinit var featureFlagsService: FeatureFlagsServiceImpl

    fun init(context: Context) {
        // The same resource as unauthenticatedStartPage; once published it is the community URL
        // that DeepLinkManager.create requires.
        val communityUrl = context.getString(R.string.community_url)
        CurrentCommunityUrlManager.currentCommunityUrl.value = URI(communityUrl)
        SalesforceSDKManager.init(communityUrl)
        deepLinkManager = DeepLinkManager(context)
        sessionManager = SessionManager()
        // The lazies are not read here; userManager is assigned on the next line from markerScope,
        // so the cycle resolves only if nothing reads the lazy before then.
        markerScope = CommunitiesMarkerScope(CommunitiesMarkerManager(lazy { userManager }), sessionManager = lazy { sessionManager })
        userManager = CommunityUserManager(SalesforceSDKManager.getInstance(), logger, markerScope)
        // Two separate SQLite files; this one backs navigationMemory, built on the next line from
        // its navigation cache queries.
        database = GlobalDatabase(AndroidSqliteDriver(GlobalDatabase.Schema, context, "community.db"))
        navigationMemory = NavigationMemory(database.nativeNavigationCacheQueries)
        featureFlagsService = FeatureFlagsServiceImpl(FeatureFlagDatabase(AndroidSqliteDriver(FeatureFlagDatabase.Schema, context, "featureflags.db")))
        // featureFlags inside the service is lateinit and is set only by this call, so it must
        // come after the flag database exists.
        featureFlagsService.bindFeatureFlags(context, listOf(R.string.featureFlagScope))
    }
}

/**
 * When this is the registered application class, its onCreate runs before any activity, so
 * GlobalServices is ready when CommunitiesWebviewActivity.onCreate reads it.
 */
class CommunityApp : Application() {
    override fun onCreate() {
        super.onCreate()
        GlobalServices.init(this)
    }
}
