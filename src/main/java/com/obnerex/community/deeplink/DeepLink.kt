/*
 * Turns an intent into a DeepLink: either a page reference from an extra, or a Location2.Managed
 * parsed from a URL against the current community URL and the in-app browser hosts. parse picks
 * the source and tries the extra before the intent's data. create can also be called on its own
 * with any URL.
 */
package com.obnerex.community.deeplink

import android.content.Context
import android.content.Intent
import com.obnerex.community.R
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.uri.Location2

/** Where a link came from. */
enum class Source { Unknown, Notification, AppLink }

sealed class DeepLink {
    abstract val source: Source

    data class Location(val location: Location2.Managed, override val source: Source) : DeepLink()
    data class PageRef(val pageRef: String, override val source: Source) : DeepLink()
}

/**
 * Reads the link that an intent opens: its page reference extra, else its data URI. The
 * notification extra marks a link from a notification.
 */
class DeepLinkManager(context: Context) {
    private val inAppHosts = context.resources.getStringArray(R.array.in_app_browser_hosts).toList()

    fun parse(intent: Intent?): DeepLink? {
        intent ?: return null
        // Any intent without the notification flag counts as AppLink; parse never picks Unknown.
        val source = if (intent.getBooleanExtra(EXTRA_NOTIFICATION, false)) Source.Notification else Source.AppLink
        intent.getStringExtra(EXTRA_PAGE_REF)?.let { return DeepLink.PageRef(it, source) }
        return intent.dataString?.let { create(it, source) }
    }

    fun create(url: String, source: Source): DeepLink? {
        // Null until GlobalServices.init publishes the community URL; until then no link is
        // created.
        val community = CurrentCommunityUrlManager.currentCommunityUrl.value ?: return null
        return Location2.of(url, community, inAppHosts)?.let { DeepLink.Location(it, source) }
    }

    companion object {
        const val EXTRA_PAGE_REF = "com.obnerex.community.deeplink.pageRef"
        const val EXTRA_NOTIFICATION = "com.obnerex.community.deeplink.notification"
    }
}
