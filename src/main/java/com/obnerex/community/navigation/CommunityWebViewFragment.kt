/*
 * Hosts one CommunityWebViewEngine inside a fragment and routes navigation through it. The engine
 * is created by init or, when missing or destroyed, by onAttach, and its JS interfaces are
 * injected without waiting, on the activity's scope. High-level requests (loadUrl by mode,
 * openRecord with a start page, reset) go to a lazily built UrlLoader2Impl, which calls back into
 * this fragment as its WebViewUrlLoader for the raw URI load and the JS-driven record navigation.
 * Readiness waits and visibility changes pass straight to the engine and its internal bridge, so
 * the engine must exist before any of these calls.
 */
package com.obnerex.community.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.nativenav.VisibilityChanger
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import com.obnerex.community.navigation.urlloader.UrlLoader2
import com.obnerex.community.navigation.urlloader.UrlLoader2Impl
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.uri.uriOrNull
import com.obnerex.community.webview.CommunityWebViewEngine
import com.obnerex.community.webview.wrapInLoadingView
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
    There is data that fragments want to associate with their entity e.g. a webview,
    or just a healthy loading state. We store this in a fragment.
    Here we keep track of webview, entity urlloader.
 */
class CommunityWebViewFragment : Fragment(), UrlLoader2, UrlLoaderAwaitLoadedCallback, WebViewUrlLoader, VisibilityChanger {
    lateinit var engine: CommunityWebViewEngine

    /**
     * The loader reads this through a property reference on every use, so later assignments are
     * seen; only startDestination takes its value once, at the loader's first use.
     */
    var location: URI? = null

    /**
     * The first access reads engine, so it throws if the engine was never set; it captures the
     * webview client and internal bridge of whichever engine exists at that moment.
     */
    private val urlLoader2 = lazy {
        UrlLoader2Impl(
            locationProvider = this::location,
            startDestination = location,
            frontdoorManager = GlobalServices.frontDoorManager,
            markerScope = GlobalServices.markerScope,
            webViewUrlLoader = this,
            communityWebViewClient = engine.webviewClient,
            urlLoaderCallback = engine.internalBridgeJsInterface
        )
    }

    private val notificationsRefresher = lazy {
        NotificationsRefresher(this)
    }

    /**
     * Null when the engine has no URL yet or the string cannot be parsed into a URI.
     */
    private val currentUrl: URI?
        get() {
            return engine.url?.uriOrNull()
        }

    private fun init(activity: CommunitiesWebviewActivity) {
        // The guard lets newInstance and onCreateView both call this, while only the first call
        // builds an engine.
        if (!::engine.isInitialized) {
            engine = CommunityWebViewEngine(
                activity,
                GlobalServices.webKitManager
            )
            engine.init()
            // fire and forget
            activity.launch {
                engine.jsInterfaceManager.injectInterfaces(engine)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // We fire and forget here, waiting on the app bridge js is way too heavy
        // Not sure when creation is called relative to attachment
        init(activity as CommunitiesWebviewActivity)

        return wrapInLoadingView(engine)
    }

    fun actionOnTabSelect() {
        try {
            GlobalServices.logger.i("Showing home content; fresh start")

            val currentUrlStr = currentUrl?.toString()
            // Home is loaded only when nothing is shown yet or the page is still the frontdoor
            // path, e.g. a URL ending in /secur/frontdoor.jsp?x=1 triggers Home while any other
            // page is left as is; with no activity nothing is launched.
            if (currentUrlStr == null || currentUrlStr.contains("/secur/frontdoor.jsp")) {
                activity?.lifecycleScope?.launch {
                    loadUrl(LoadUrlMode.Home)
                }
            }
        } catch (ex: Throwable) {
            // Any Throwable, including reading an engine that was never set, is logged and dropped
            // so tab selection never throws.
            GlobalServices.logger.w("Error trying to load home content no show")
        }
    }

    override suspend fun awaitBootstrapped(): String {
        return engine.internalBridgeJsInterface.awaitBootstrapped()
    }

    override suspend fun awaitJSReady() {
        engine.internalBridgeJsInterface.awaitJSReady()
    }

    override suspend fun awaitVisuallyReady() {
        engine.internalBridgeJsInterface.awaitVisuallyReady()
    }

    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult {
        GlobalServices.logger.i("Loading url: $mode $location")
        return urlLoader2.value.loadUrl(mode)
    }

    override suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult {
        return urlLoader2.value.openRecord(pageRef, startPage)
    }

    override suspend fun reset() {
        urlLoader2.value.reset()
    }

    // WebView URL Loader
    override suspend fun loadUrl(url: URI) {
        // The WebView call runs in AppScope's context, whichever coroutine asked for it.
        withContext(AppScope.coroutineContext) {
            engine.loadUrl(url.toString())
        }
    }

    override suspend fun openRecord(pageRef: String) {
        // JavaScript is evaluated on the main thread.
        withContext(Dispatchers.Main) {
            engine.jsEvaluator.evaluateJavaScript(
                engine,
                JavaScriptAPI.navigateTo(pageRef)
            )
        }
    }

    suspend fun refreshNotifications() {
        notificationsRefresher.value.refresh()
    }

    override fun show() {
        engine.visibility = View.VISIBLE
    }

    override fun hide() {
        engine.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Recreate the webview if there is none yet or the old one was destroyed
        if (context is CommunitiesWebviewActivity && (!::engine.isInitialized || engine.isDestroyed)) {
            GlobalServices.logger.i("Replacing old webview")
            engine = CommunityWebViewEngine(
                context,
                GlobalServices.webKitManager
            )
            engine.init()
            context.launch {
                engine.jsInterfaceManager.injectInterfaces(engine)
            }
        }
    }

    companion object {
        fun newInstance(url: URI?, shouldLoad: Boolean, activity: CommunitiesWebviewActivity): CommunityWebViewFragment {
            return CommunityWebViewFragment().apply {
                this.location = url
                init(activity)
                // This calls the URI overload, loading the engine directly without going through
                // urlLoader2; init above ensures the engine exists before the fragment is
                // attached.
                if (shouldLoad && url != null) {
                    BackgroundScope.launch {
                        loadUrl(url)
                    }
                }
            }
        }
    }
}
