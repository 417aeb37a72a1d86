/*
 * Builds the activity in a Robolectric run, optionally signed in and opened with a link. It then
 * prints the bottom bar, each tab's location and loaded URL, any in-app browser's URL and every
 * activity the app started.
 */
package com.obnerex.community

import android.content.Intent
import android.net.Uri
import com.obnerex.community.activity.CommunitiesWebviewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app with Robolectric as its host and prints what a person would see. Not a test: run
 * mvn -B -ntp -q test -Dtest=AppLauncher [-Dlink=https://...] [-DsignIn=true]
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        // Signing in comes before the activity is built, so the app starts with a signed-in user.
        if (System.getProperty("signIn") == "true") signIn()
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, intent).setup().get()
        settle(3000)
        val menu = activity.binding.bottomNavigation.menu
        // The checked item gets a leading *, as in "*Home | Topics".
        println("Bottom bar: " + (0 until menu.size()).map { menu.getItem(it) }.joinToString(" | ") { (if (it.isChecked) "*" else "") + it.title })
        activity.tabs().forEachIndexed { index, tab -> println("Tab $index (${tab.location}) loaded ${tab.loaded}") }
        ShadowDialog.getLatestDialog()?.window?.decorView?.webViews()?.forEach { println("In-app browser: ${shadowOf(it).lastLoadedUrl}") }
        // Pulls started activities until Robolectric returns null, which drains them all.
        generateSequence { shadowOf(activity.application).nextStartedActivity }
            .forEach { println("Started: ${it.action ?: it.component?.className} ${it.dataString.orEmpty()}") }
    }
}
