/*
 * Parses link strings without throwing and sorts each one into the Managed kind that navigation
 * acts on. A string that is not a valid URI yields null from both uriOrNull and of.
 */
package com.obnerex.community.uri

import java.net.URI
import java.net.URISyntaxException

fun String.uriOrNull(): URI? = try {
    URI(this)
} catch (e: URISyntaxException) {
    null
}

/**
 * Where a link goes. of() sorts a URL: on the community's host, its logout page is Logout and
 * anything else WithinApp; a scheme other than http(s) is External; a host under the community's
 * parent domain is SharedCookie; a host in inAppHosts is InAppBrowser; any other web link is
 * ExternalBrowser.
 */
object Location2 {
    /**
     * A value class, so at runtime a ManagedUrl is usually the bare URI, while the type keeps
     * managed URLs apart from plain ones.
     */
    @JvmInline
    value class ManagedUrl(val value: URI)

    sealed class Managed {
        data class WithinApp(val managedUrl: ManagedUrl) : Managed()
        data class Logout(val logoutUrl: URI) : Managed()
        data class External(val uri: URI) : Managed()
        data class ExternalBrowser(val uri: URI) : Managed()
        data class InAppBrowser(val uri: URI) : Managed()
        data class SharedCookie(val uri: URI) : Managed()
    }

    fun of(url: String, community: URI, inAppHosts: Collection<String>): Managed? {
        val uri = url.uriOrNull() ?: return null
        // A link with no host, such as mailto:, gives the checks below an empty string.
        val host = uri.host.orEmpty()
        // The parent domain needs two labels, so that "example.com" never shares with all of ".com".
        val parent = community.host.substringAfter('.').takeIf { it.contains('.') }
        // The order of the branches decides overlaps. With community.example.com, parent is
        // example.com, so events.example.com is SharedCookie even if it is listed in inAppHosts. A
        // non-web scheme on the community host is still External.
        return when {
            uri.scheme != "http" && uri.scheme != "https" -> Managed.External(uri)
            // The path must match exactly: a query leaves the link as Logout, but a trailing slash
            // makes it WithinApp.
            host == community.host ->
                if (uri.path == "/secur/logout.jsp") Managed.Logout(uri) else Managed.WithinApp(ManagedUrl(uri))
            parent != null && (host == parent || host.endsWith(".$parent")) -> Managed.SharedCookie(uri)
            host in inAppHosts -> Managed.InAppBrowser(uri)
            else -> Managed.ExternalBrowser(uri)
        }
    }
}
