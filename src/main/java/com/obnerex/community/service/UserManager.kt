/*
 * Declares the session contract: readiness and login state as flows, the current user and rest
 * client, and suspend calls to refresh, log in and out, and build resolved or front-door URLs.
 * FrontDoorManager shows the order callers keep: it awaits readiness before it reads user.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** How often the session loop checks whether the signed-in account changed; the check is local. */
const val USER_REFRESH_TIME = 1_000L

/**
 * The user's session: who is signed in, with which rest client.
 */
interface UserManager {
    val ready: StateFlow<Boolean>
    val isLoggedIn: StateFlow<Boolean>
    val authKey: SharedFlow<String>
    val user: User
    val authState: AuthState
    val sessionUpdates: Flow<UserSessionInfo?>
    val jsonCredentials: JSONObject
    val restClient: RestClient

    suspend fun refresh()
    suspend fun awaitUserReady()
    fun startSessionUpdates()
    fun stopSessionUpdates()
    suspend fun logout(frontActivity: Activity, showLoginPage: Boolean)
    /**
     * appRestartNecessary defaults to false, so plain callers ask for no restart.
     */
    fun login(context: Context, appRestartNecessary: Boolean = false)
    suspend fun resolveUrl(path: String): String
    suspend fun getFrontdoorUrl(redirectUrl: String): String
    fun retrieveAnalyticsManager(): SalesforceAnalyticsManager
}

/**
 * One sessionUpdates item pairs the user with their rest client, which may be null.
 */
data class UserSessionInfo(val user: User, val restClient: RestClient?)
