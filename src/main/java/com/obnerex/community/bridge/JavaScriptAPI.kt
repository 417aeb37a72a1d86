/*
 * Script strings for the community's pages; each checks window.communityApp first, so on a page
 * without it the script does nothing instead of throwing.
 */
package com.obnerex.community.bridge

import org.json.JSONObject

/**
 * Scripts that the app runs in the community's pages.
 */
object JavaScriptAPI {
    /**
     * JSONObject.quote turns pageRef into a quoted, escaped JavaScript string literal.
     */
    fun navigateTo(pageRef: String) = "window.communityApp && window.communityApp.navigateTo(${JSONObject.quote(pageRef)});"

    const val refreshNotifications = "window.communityApp && window.communityApp.refreshNotifications();"
}
