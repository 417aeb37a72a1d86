/*
 * Hosts the community's tabs. onCreate inflates the layout, builds a NativeNavigationManager from
 * the shared user manager and marker scope, and passes each lifecycle call and new intent on to
 * it. A coroutine started in onCreate watches session updates and hands each later change of user
 * to the manager. Links that leave the tabs come back through show, which opens another app, a
 * browser or a full-screen dialog web view. Every coroutine runs in the activity's MainScope,
 * which onDestroy cancels after the manager's own onDestroy has run.
 */
package com.obnerex.community.activity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.uri.Location2
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The app's one screen: the community's pages in tabs, with a bottom bar.
 */
class CommunitiesWebviewActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * Views looked up once from the inflated root; the !! makes a layout without bottomNavigation
     * or container fail here, at creation, rather than at first use.
     */
    class Binding(val root: View) {
        val bottomNavigation: BottomNavigationView = root.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
        val container: FrameLayout = root.findViewById<FrameLayout>(R.id.container)!!
    }

    data class AuthConfig(val loginPageUrl: String?)

    /**
     * Both are set in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: Binding
    lateinit var nativeNavigationManager: NativeNavigationManager

    /** Null when no login page is set. */
    val authConfig: AuthConfig?
        get() = getString(R.string.login_page_url).takeIf { it.isNotEmpty() }?.let { AuthConfig(it) }

    /**
     * The community URL resource, also used as the cookie source for SharedCookie and as the
     * fallback base in TabNavigator2.openRecord.
     */
    val unauthenticatedStartPage: String get() = getString(R.string.community_url)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Binding(layoutInflater.inflate(R.layout.activity_communities_webview, null))
        setContentView(binding.root)
        nativeNavigationManager = NativeNavigationManager(GlobalServices.userManager, GlobalServices.markerScope)
        nativeNavigationManager.onCreate(this)
        // Collecting runs the session loop; a change of user after the first reloads the community.
        launch {
            // Example: sessions for guest, A, A, B map to null, A, A, B; distinctUntilChanged
            // leaves null, A, B and drop(1) removes null, so onUserSwitched runs for A and then
            // for B. Null sessions are filtered out before the mapping.
            GlobalServices.userManager.sessionUpdates.filterNotNull().map { (it.user as? User.LoggedIn)?.userId }
                .distinctUntilChanged().drop(1)
                .collect { nativeNavigationManager.onUserSwitched(this@CommunitiesWebviewActivity) }
        }
    }

    override fun onStart() {
        super.onStart()
        nativeNavigationManager.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        nativeNavigationManager.onResume(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent current, so later reads of it see the new link
        // instead of the launching one.
        setIntent(intent)
        nativeNavigationManager.onNewIntent(intent)
    }

    override fun onDestroy() {
        nativeNavigationManager.onDestroy(this)
        // The manager is told first, while the scope is still active; cancel then stops the
        // coroutines from onCreate, show and reloadCommunity.
        cancel()
        super.onDestroy()
    }

    /**
     * Shows a link that leaves the tabs: External with whatever app takes it, ExternalBrowser in a
     * browser, InAppBrowser in a web view over the screen, SharedCookie the same with the
     * community's cookies given to its host.
     */
    fun show(location: Location2.Managed) = launch {
        // The ExternalBrowser selector makes the system choose among browser apps
        // (CATEGORY_APP_BROWSER) and then give the chosen one the ACTION_VIEW data, so the link
        // opens in a browser even when another app handles its URL. WithinApp and Logout open
        // nothing here.
        when (location) {
            is Location2.Managed.External -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(location.uri.toString())))
            is Location2.Managed.ExternalBrowser -> startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(location.uri.toString()))
                    .apply { selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER) }
            )
            is Location2.Managed.InAppBrowser -> showInApp(location.uri)
            is Location2.Managed.SharedCookie -> {
                CookieManager.getInstance().run {
                    // Example: getCookie gives "a=1; b=2", which splits into "a=1" and " b=2", and
                    // each is trimmed and set for location.uri. With no cookies getCookie returns
                    // null and nothing is copied.
                    getCookie(unauthenticatedStartPage)?.split(";")?.forEach { setCookie(location.uri.toString(), it.trim()) }
                }
                showInApp(location.uri)
            }
            is Location2.Managed.WithinApp, is Location2.Managed.Logout -> Unit
        }
    }

    /**
     * The plain WebViewClient keeps redirects and link taps inside this web view instead of
     * handing them to another app.
     */
    private fun showInApp(uri: URI) = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar).run {
        setContentView(WebView(context).apply {
            webViewClient = WebViewClient()
            loadUrl(uri.toString())
        })
        show()
    }

    /**
     * runOnUiThread lets any thread call this; the new activity is started from an intent with no
     * data or extras.
     */
    fun finishAndRecreate() = runOnUiThread {
        finish()
        startActivity(Intent(this, CommunitiesWebviewActivity::class.java))
    }

    /** After a change of user: the session cookies are set and every tab loads afresh. */
    fun reloadCommunity() {
        // The steps run in order in one coroutine: cookies are set before the current tab reloads,
        // and the background tabs are reset only after that.
        launch {
            GlobalServices.userManager.setCookies()
            nativeNavigationManager.reloadUrl(this@CommunitiesWebviewActivity)
            nativeNavigationManager.refreshBackgroundTabs()
        }
    }
}
