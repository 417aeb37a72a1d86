/*
 * Checks that a plain start builds the four-tab bottom bar, selects Home and loads the community
 * in the first tab.
 */
package com.obnerex.community

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheTabsAndLoadsTheCommunity() = launch().use { controller ->
        val activity = controller.get()
        val menu = activity.binding.bottomNavigation.menu
        assertEquals(listOf("Home", "Topics", "Questions", "Profile"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Item ids follow tab order, so id 0 is Home.
        assertEquals(0, activity.binding.bottomNavigation.selectedItemId)
        assertEquals(COMMUNITY, activity.tabs()[0].loaded)
    }
}
