/*
 * Lets a page report its load progress to the app. The page calls the @JavascriptInterface methods
 * on a web view thread that is not the main thread, and each call completes a CompletableDeferred
 * that the app's await methods suspend on. A deferred that is already complete ignores later
 * calls, so a page that repeats a signal changes nothing. reset swaps in fresh deferreds for the
 * next page. The device attributes live in the companion and are shared by all instances.
 */
package com.obnerex.community.ailtn

import android.os.Build
import android.webkit.JavascriptInterface
import com.obnerex.community.model.User
import com.obnerex.community.navigation.UrlLoaderAwaitLoadedCallback
import com.obnerex.community.service.UserManager
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * The page's bridge to the app, added to each web view as "CommunityBridge". The page reports when
 * it is bootstrapped, JS ready and visually ready; the awaits complete then, and start over with
 * each new page.
 */
class InternalBridgeJsInterface : UrlLoaderAwaitLoadedCallback {
    private var bootstrapped = CompletableDeferred<String>()
    private var jsReady = CompletableDeferred<Unit>()
    private var visuallyReady = CompletableDeferred<Unit>()

    /**
     * Awaits already running keep the old deferreds and are never completed by the next page, so
     * call reset before loading and awaiting a new page.
     */
    fun reset() {
        bootstrapped = CompletableDeferred()
        jsReady = CompletableDeferred()
        visuallyReady = CompletableDeferred()
    }

    @JavascriptInterface
    fun onBootstrapped(payload: String) {
        bootstrapped.complete(payload)
    }

    @JavascriptInterface
    fun onJSReady() {
        jsReady.complete(Unit)
    }

    @JavascriptInterface
    fun onVisuallyReady() {
        visuallyReady.complete(Unit)
    }

    /**
     * Returns the latest object from setDeviceAttributes as text, or "{}" if it has never been
     * called.
     */
    @JavascriptInterface
    fun getDeviceAttributes(): String = deviceAttributes.toString()

    override suspend fun awaitBootstrapped(): String = bootstrapped.await()

    override suspend fun awaitJSReady() = jsReady.await()

    override suspend fun awaitVisuallyReady() = visuallyReady.await()

    companion object {
        // @Volatile because the page reads this on the bridge thread while setDeviceAttributes
        // replaces it on another thread; each object is fully built before it is assigned.
        @Volatile
        private var deviceAttributes = JSONObject()

        fun setDeviceAttributes(user: User) {
            // A guest gets JSONObject.NULL, so the key is present as "userId":null; putting a
            // plain null would remove the key instead.
            deviceAttributes = JSONObject()
                .put("model", Build.MODEL)
                .put("osVersion", Build.VERSION.RELEASE)
                .put("userId", (user as? User.LoggedIn)?.userId ?: JSONObject.NULL)
        }
    }
}

/**
 * The session's attributes for an event.
 */
fun buildEventAttr(userManager: UserManager): JSONObject = JSONObject().put("authState", userManager.authState.name)
