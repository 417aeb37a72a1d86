/*
 * Builds each tab's WebView. The engine applies the shared settings, installs its client, and
 * resets its JS bridge and finished flag on every loadUrl. The client records the current page URL
 * and the finished flag, and the flag's setter shows or hides whatever progress view
 * wrapInLoadingView attached. Links off the start page's host go to the activity's navigation
 * instead of loading in the tab.
 */
package com.obnerex.community.webview

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.uri.uriOrNull
import java.net.URI

/**
 * A tab's WebView, with the bridge that its pages talk to.
 */
class CommunityWebViewEngine(activity: CommunitiesWebviewActivity, private val webKitManager: WebKitManager) : WebView(activity) {
    val webviewClient = CommunityWebViewClient(activity)
    val internalBridgeJsInterface = InternalBridgeJsInterface()
    val jsInterfaceManager = JsInterfaceManager
    val jsEvaluator = JsEvaluator
    var isDestroyed = false
        private set

    /**
     * Must run after construction and before the first load, so that the settings and the client
     * are in place.
     */
    fun init() {
        webKitManager.apply(this)
        webViewClient = webviewClient
    }

    override fun loadUrl(url: String) {
        // A new page reports its readiness anew.
        internalBridgeJsInterface.reset()
        // Going through the client's setter also shows the progress indicator.
        webviewClient.finished = false
        super.loadUrl(url)
    }

    override fun destroy() {
        isDestroyed = true
        super.destroy()
    }
}

/**
 * The engine's WebViewClient: tells when a page has finished, loads links on the community's host
 * in place and hands any other link to the activity's navigation.
 */
class CommunityWebViewClient(private val activity: CommunitiesWebviewActivity) : WebViewClient() {
    var progress: View? = null
    var pageUrl: String? = null
    /**
     * Starts true, so no indicator shows before the first load.
     */
    var finished = true
        set(value) {
            field = value
            progress?.visibility = if (value) View.GONE else View.VISIBLE
        }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // UrlLoader2Impl.openRecord compares this value with the start page to decide whether to
        // load the start page again.
        pageUrl = url
        finished = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        pageUrl = url
        finished = true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A URL that does not parse is left for the WebView to load itself.
        val uri = request.url.toString().uriOrNull() ?: return false
        // Returning false lets the WebView load same-host links in place; returning true means
        // navigation has taken the link.
        if (uri.host == URI(activity.unauthenticatedStartPage).host) return false
        activity.nativeNavigationManager.show(activity, uri)
        return true
    }
}

/** The WebView settings and cookie policy of every tab. */
class WebKitManager {
    fun apply(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        // Accepting cookies is set on the process-wide CookieManager, while third-party cookies
        // are allowed per WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }
}

object JsInterfaceManager {
    fun injectInterfaces(engine: CommunityWebViewEngine) = engine.addJavascriptInterface(engine.internalBridgeJsInterface, "CommunityBridge")
}

object JsEvaluator {
    /**
     * The null callback drops whatever the script returns.
     */
    fun evaluateJavaScript(webView: WebView, script: String) = webView.evaluateJavascript(script, null)
}

/**
 * The engine with a progress indicator over it until its page has finished loading.
 */
fun wrapInLoadingView(engine: CommunityWebViewEngine): View {
    (engine.parent as? ViewGroup)?.removeView(engine)
    return FrameLayout(engine.context).apply {
        addView(engine)
        val progress = ProgressBar(context)
        addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        engine.webviewClient.progress = progress
        // Assigns the flag to itself only to run its setter, so the new indicator starts in the
        // state of the current load.
        engine.webviewClient.finished = engine.webviewClient.finished
    }
}
