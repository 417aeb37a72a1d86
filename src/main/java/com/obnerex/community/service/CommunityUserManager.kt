/*
 * Keeps the current user and REST client in step with the SDK's account manager and publishes them
 * as a state flow of session info. Collecting sessionUpdates starts a background loop that
 * re-reads the current account at a fixed interval. The loop looks up a rest client only when the
 * account changed or the manager is not ready yet, and it emits a LoggedIn or Guest session when
 * the client or its info differ. The first pass sets ready, and isLoggedIn and analyticsManager
 * follow each emitted session. Login, logout, cookie and URL helpers read this same session state
 * or query the SDK directly.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.security.CommunitySecurity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

class CommunityUserManager(
  private val sdkManager: SalesforceSDKManager,
  private val logger: Logger,
  private val markerScope: MarkerScope<GlobalMarker>,
  val clearCookiesManager: ClearCookiesManager = ClearCookiesManagerImpl(logger, markerScope)
) : UserManager {

  /**
   * Stops refreshSessionLoop from running a second loop; stopSessionUpdates clears it, which ends
   * the running loop at its next check.
   */
  private var started = false

  private val tokenRefreshService = TokenRefreshServiceImpl(sdkManager)
  private val emptyJson = JSONObject("{}")

  /**
   * Stays null until the first session is computed, so readers that need a session, such as
   * logout, filter out null.
   */
  private val mutableSessionUpdates = MutableStateFlow<UserSessionInfo?>(null)

  /**
   * Set to true once, at the end of the first refreshUserSessionInfo pass; nothing shown sets it
   * back to false.
   */
  override val ready = MutableStateFlow(false)
  override val isLoggedIn = MutableStateFlow(false)

  @Deprecated("This method is intended for limited internal usage; do not use it to access an analytics manager!")
  val analyticsManager = MutableStateFlow<SalesforceAnalyticsManager?>(null)

  /**
   * Sessions whose client or token is null are skipped, so subscribers only ever receive real
   * token strings.
   */
  override val authKey: SharedFlow<String> = mutableSessionUpdates
    .filterNotNull()
    .mapNotNull { it.restClient?.authToken }
    // Started on the first subscriber; the latest key is replayed to later ones.
    .shareIn(scope = BackgroundScope, started = SharingStarted.Lazily, replay = 1)

  /**
   * Reads Guest while no session has been computed yet.
   */
  override val user: User
    get() = mutableSessionUpdates.value?.user ?: User.Guest

  override val authState: AuthState
    get() {
      return when {
        // Logging out takes priority, even while the stored user is still LoggedIn.
        sdkManager.isLoggingOut -> AuthState.LoggingOut
        user is User.LoggedIn -> AuthState.IsLoggedIn
        else -> AuthState.NotLoggedIn
      }
    }

  /**
   * The token is refreshed first so that the session recompute that follows sees the updated
   * client info.
   */
  override suspend fun refresh() = withContext(BackgroundScope.coroutineContext) {
    tokenRefreshService.refreshToken()
    refreshUserSessionInfo()
  }

  private suspend fun refreshUserSessionInfo() {
    markerScope.start(GlobalMarker.SessionRefresh)

    // If reading the current account throws, the previous account is rebuilt from its stored
    // bundle, or null is used for a guest, so a failed read does not switch a logged-in user to
    // guest.
    var newUserAccount = withContext(BackgroundScope.coroutineContext) {
      try {
        sdkManager.userAccountManager.currentUser
      } catch (t: Throwable) {
        if (user is User.Guest) null else {
          UserAccount(user.bundle)
        }
      }
    }

    // An empty bundle when there is no account; it is only used in the LoggedIn branch.
    val newBundle = newUserAccount?.toBundle() ?: Bundle()
    val oldSession = mutableSessionUpdates.value
    // Rebuilt as a UserAccount so it can be compared with the freshly read account.
    val oldUserAccount = (oldSession?.user as? User.LoggedIn)?.let { UserAccount(it.bundle) }

    // Without a lookup the stored client stands, so an unchanged account emits no new session.
    var newRestClient: RestClient? = oldSession?.restClient
    var newClientInfo: RestClient.ClientInfo? = newRestClient?.clientInfo
    // Only look up a rest client when the account changed or the session is not ready yet
    if (newUserAccount != oldUserAccount || !ready.value) {
      if (newUserAccount == null) {
        logger.i("User is guest")
        newRestClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
        newClientInfo = newRestClient.clientInfo
      } else {
        try {
          newRestClient = sdkManager.clientManager.peekRestClient(newUserAccount)
          newClientInfo = newRestClient.clientInfo
          logger.i("User is logged in")
        } catch (e: ClientManager.AccountInfoNotFoundException) {
          newRestClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
          newClientInfo = newRestClient.clientInfo
          logger.i("User is guest")
          markerScope.mark(GlobalMarker.SessionAccountNotFound)
          newUserAccount = null
        }
      }
    }
    // Emits on the first pass or when the client object or its info differ. For example, with the
    // same account and ready already true, both checks compare the stored values with themselves,
    // so nothing is emitted.
    if (
      !ready.value || newRestClient != oldSession?.restClient || newClientInfo != oldSession?.restClient?.clientInfo
    ) {
      logger.i("Client info has changed")

      if (newUserAccount == null) {
        setUserToLoggedOut(newRestClient)
      } else {
        // The userId comes from communityLevelFilenameSuffix, and the bundle comes from the
        // account that was just read.
        User.LoggedIn(
          userId = newUserAccount.communityLevelFilenameSuffix,
          bundle = newBundle
        ).let { loggedInUser ->

          UserSessionInfo(loggedInUser, newRestClient).let { newSession ->
            InternalBridgeJsInterface.setDeviceAttributes(newSession.user)
            mutableSessionUpdates.emit(newSession)
            analyticsManager.emit(SalesforceAnalyticsManager.getInstance(newUserAccount))
            isLoggedIn.emit(true)
          }
        }
      }
    }
    // Set after the session is emitted, so code resumed by awaitUserReady already finds a session.
    if (!ready.value) {
      ready.emit(true)
    }
    markerScope.end(GlobalMarker.SessionRefresh)
  }

  /**
   * The default client is looked up at call time. Listeners see the guest session before the
   * cookies are cleared and before isLoggedIn turns false.
   */
  internal suspend fun setUserToLoggedOut(newRestClient: RestClient? = sdkManager.clientManager.peekUnauthenticatedRestClient()) {
    InternalBridgeJsInterface.setDeviceAttributes(User.Guest)
    mutableSessionUpdates.emit(UserSessionInfo(User.Guest, newRestClient))
    analyticsManager.emit(SalesforceAnalyticsManager.getUnauthenticatedInstance())
    clearCookiesManager.clearAllCookies()
    isLoggedIn.emit(false)
  }

  /**
   * Suspends until the first refresh pass completes; after that it returns at once.
   */
  override suspend fun awaitUserReady() {
    ready.first { it }
  }

  /**
   * Refreshes the rest client and user, then sets the sid cookies for the current user.
   */
  suspend fun setCookies() = try {
    // Returns false when there is no current account or when any step throws. It returns true
    // otherwise, even if no token was present and no cookies were set.
    if (sdkManager.userAccountManager.currentUser != null) {
      // inject the user and rest client
      withContext(BackgroundScope.coroutineContext) { updateRestClientAndUser() }
      // The account is re-read after updateRestClientAndUser so that the token checked here comes
      // from the refreshed account.
      if (sdkManager.userAccountManager.currentUser?.authToken != null) {
        withContext(AppScope.coroutineContext) {
          sdkManager.userAccountManager.currentUser.asReducedUserAccount().setSidCookies()
        }
      }
      markerScope.mark(GlobalMarker.SessionRefresh)
      true
    } else {
      false
    }
  } catch (t: Throwable) {
    logger.i("Session Cookies failed", t)
    markerScope.markError(GlobalMarker.SessionCookiesFailed)
    false
  }

  /**
   * Repeats until started is cleared. Cancelling the job also ends the loop at delay, and a second
   * call returns at once while a loop is running.
   */
  private suspend fun refreshSessionLoop(interval: Long = USER_REFRESH_TIME) {
    if (started) return
    started = true
    while (started) {
      logger.i("Checking if user state has changed")
      refreshUserSessionInfo()
      delay(interval)
    }
  }

  /**
   * Each getter call returns a new flow. Starting a collection launches the refresh loop, and
   * completing or cancelling it stops the loop.
   */
  override val sessionUpdates: Flow<UserSessionInfo?>
    get() {
      return mutableSessionUpdates.asStateFlow()
        .onStart { startSessionUpdates() }
        .onCompletion { stopSessionUpdates() }
    }

  private var refreshJob: Job? = null

  override fun startSessionUpdates() {
    // The launched loop returns immediately if one is already running, because of the started
    // flag.
    refreshJob = BackgroundScope.launch { refreshSessionLoop() }
  }

  override fun stopSessionUpdates() {
    // Clearing the flag first makes the loop exit at its next check, even before cancellation
    // takes effect.
    started = false
    refreshJob?.cancel()
    refreshJob = null
  }

  override suspend fun logout(frontActivity: Activity, showLoginPage: Boolean) {
    // Suspends until a session exists; a guest session only clears cookies.
    val userSessionInfo = mutableSessionUpdates.filterNotNull().first()
    val user = userSessionInfo.user
    if (user is User.LoggedIn) {
      logger.i("The user is about to be logged out.")
      CommunitySecurity.cleanSession(user)
      sdkManager.logout(frontActivity, showLoginPage)
      setUserToLoggedOut()
      logger.i("The user is logged out. They may see the login activity now.")
    } else {
      clearCookiesManager.clearAllCookies()
    }
  }

  /**
   * Returns at once; the cookies are cleared and the activity is started later on AppScope.
   */
  override fun login(context: Context, appRestartNecessary: Boolean) {
    logger.i("The login activity is about to be started.")
    AppScope.launch {
      clearCookiesManager.clearSessionCookies()
      val loginOptionsBundle = sdkManager.loginOptions.asBundle()
      val intent =
        Intent(context, SalesforceSDKManager.getInstance().loginActivityClass).apply {
          if (context is Activity) {
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
          } else {
            // A context that is not an Activity needs NEW_TASK to start an activity.
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
          }
          if (appRestartNecessary) {
            putExtra("com.obnerex.community.navigation.restartNecessary", true)
          }
          putExtras(loginOptionsBundle)
        }
      context.startActivity(intent)
      logger.i("The login activity should be starting.")
    }
  }

  override suspend fun resolveUrl(path: String): String {
    // The path is returned unchanged when there is no session, client or client info.
    return mutableSessionUpdates.value?.restClient?.clientInfo?.resolveUrl(path)?.toString() ?: path
  }

  override suspend fun getFrontdoorUrl(redirectUrl: String): String {
    val client = sdkManager.userAccountManager.currentUser
    var sessionId: String? = null
    // If reading the token or the instance server throws, redirectUrl becomes the base. sessionId
    // stays null if the token read failed, and OkHttp then adds sid with no value.
    val instanceUrl = try {
      sessionId = client.authToken
      client.instanceServer
    } catch (t: Throwable) {
      logger.w("Failed to get instanceUrl from client, using user")
      redirectUrl
    }
    return "$instanceUrl/secur/frontdoor.jsp?".toHttpUrlOrNull()?.let { baseUrl ->
      baseUrl.newBuilder()
        .addQueryParameter("sid", sessionId)
        .addQueryParameter("retURL", redirectUrl)
        .addQueryParameter("display", "touch")
        .build()
    }.toString()
  }

  override val jsonCredentials: JSONObject
    get() = if (user is User.LoggedIn) msdkGetRestClient().getJSONCredentials() else emptyJson

  override fun retrieveAnalyticsManager(): SalesforceAnalyticsManager {
    val user = this.user
    return if (user is User.Guest) {
      SalesforceAnalyticsManager.getUnauthenticatedInstance()
    } else {
      // Uses a per-account instance scoped by community id and falls back to the unauthenticated
      // one if that call throws.
      UserAccount(user.bundle).let {
        @Suppress("DEPRECATION")
        runCatching { SalesforceAnalyticsManager.getInstance(it, it.communityId) }
          .getOrElse { SalesforceAnalyticsManager.getUnauthenticatedInstance() }
      }
    }
  }

  override val restClient: RestClient
    get() {
      val session = mutableSessionUpdates.value
      return when {
        // With no session, user reads Guest, so msdkGetRestClient returns the unauthenticated
        // client. Recording it as a Guest session is therefore consistent, and tryEmit on a
        // MutableStateFlow always succeeds.
        session == null -> {
          // No session yet: use the SDK's client and record it as a guest session.
          msdkGetRestClient().also {
            mutableSessionUpdates.tryEmit(UserSessionInfo(User.Guest, it))
          }
        }
        else -> session.restClient ?: msdkGetRestClient()
      }
    }

  private fun msdkGetRestClient(): RestClient {
    // Guests never reach the account lookup below.
    if (user is User.Guest) return sdkManager.clientManager.peekUnauthenticatedRestClient()
    val userAccount = sdkManager.userAccountManager.currentUser
    return try {
      sdkManager.clientManager.peekRestClient(userAccount)
    } catch (t: Throwable) {
      // fall back to the unauthenticated client when the current account can't be used
      sdkManager.clientManager.peekUnauthenticatedRestClient()
    }
  }

  /**
   * Writes the session directly, without the change checks of refreshUserSessionInfo, and leaves
   * isLoggedIn, analyticsManager and ready untouched. With no account it returns null and leaves
   * the session as it was.
   */
  private fun updateRestClientAndUser(): RestClient? {
    tokenRefreshService.refreshToken()
    val currentUser = sdkManager.userAccountManager.currentUser ?: return null
    val restClient = sdkManager.clientManager.peekRestClient()
    mutableSessionUpdates.value = UserSessionInfo(
      User.LoggedIn(currentUser.communityLevelFilenameSuffix, currentUser.toBundle()),
      restClient
    )
    return restClient
  }
}
