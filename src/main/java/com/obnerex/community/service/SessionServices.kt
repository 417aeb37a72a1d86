/*
 * Session helpers: clearing WebView cookies with a log line and a CookiesCleared marker, asking
 * the SDK to refresh the current account's token, writing sid cookies for an account's URLs, and
 * keeping one random id for the running app. The cookie helpers act on the process-wide
 * CookieManager, so they touch the cookies of every WebView.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.util.UUID
import org.json.JSONObject

interface ClearCookiesManager {
    suspend fun clearAllCookies()
    suspend fun clearSessionCookies()
}

/**
 * Clears the WebView's cookies.
 */
class ClearCookiesManagerImpl(private val logger: Logger, private val markerScope: MarkerScope<GlobalMarker>) : ClearCookiesManager {
    override suspend fun clearAllCookies() = clear(sessionOnly = false)

    override suspend fun clearSessionCookies() = clear(sessionOnly = true)

    /**
     * The marker's sessionOnly attribute tells the two kinds of clearing apart; for example,
     * clearSessionCookies records {"sessionOnly":true}.
     */
    private suspend fun clear(sessionOnly: Boolean) {
        CookieManager.getInstance().run {
            if (sessionOnly) removeSessionCookies(null) else removeAllCookies(null)
            // flush writes the cookie store out, so the removal outlasts the process.
            flush()
        }
        logger.i(if (sessionOnly) "Session cookies cleared" else "All cookies cleared")
        markerScope.mark(GlobalMarker.CookiesCleared) { it.attributes(JSONObject().put("sessionOnly", sessionOnly)) }
    }
}

class TokenRefreshServiceImpl(private val sdkManager: SalesforceSDKManager) {
    /** Asks the SDK to refresh the current account's token; a guest has none. */
    fun refreshToken() {
        val account = sdkManager.userAccountManager.currentUser ?: return
        // Any failure of the refresh is swallowed, so this call never throws from here.
        runCatching { sdkManager.clientManager.peekRestClient(account).refreshAccessToken() }
    }
}

/**
 * What setting the session cookies needs of an account.
 */
data class ReducedUserAccount(val authToken: String?, val urls: List<String>) {
    fun setSidCookies() = CookieManager.getInstance().run {
        urls.forEach { setCookie(it, "sid=$authToken") }
        flush()
    }
}

/**
 * A missing server or community URL is dropped, so an account that has only one of them gets a
 * single cookie.
 */
fun UserAccount.asReducedUserAccount() = ReducedUserAccount(authToken, listOfNotNull(instanceServer, communityUrl))

object PlayPubLoggerService {
    val logger: Logger get() = GlobalServices.logger
}

/**
 * The app's live session: one id per start, carried by every stored event.
 */
class SessionManager {
    private val sessionId = UUID.randomUUID().toString()

    fun getCurrentSessionId() = sessionId
}
