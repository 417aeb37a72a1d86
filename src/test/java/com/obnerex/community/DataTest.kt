/*
 * Exercises the app's stored data through GlobalServices: navigation memory keyed by the current
 * community URL, the dated network-check cache, and feature flags with their in-memory overrides.
 * Each test steers the real services by changing the current community URL, the clock or the
 * in-memory values.
 */
package com.obnerex.community

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.NavigationMemoryResult.Remembered
import com.obnerex.community.faultcheck.NavigationMemoryResult.ShouldRemember
import com.obnerex.community.faultcheck.UriMemoryManager
import com.obnerex.community.featureflags.FeatureFlag
import com.obnerex.community.globaldata.data.NetworkCheck
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import java.net.URI
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SQL caches and the feature flags, as the app sets them up. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * Getters, so each use reads the current global service rather than one captured at
     * construction.
     */
    private val memory get() = GlobalServices.navigationMemory
    private val currentUrl = CurrentCommunityUrlManager.currentCommunityUrl
    private val flags get() = GlobalServices.featureFlagsService.featureFlags

    @Test
    fun navigationMemoryKeepsAnEntryPerCommunity() {
        assertEquals(ShouldRemember, memory.get())
        assertEquals(Remembered("[1]"), memory.remember("[1]"))
        assertEquals(Remembered("[1]"), memory.get())
        assertEquals(listOf("[1]"), memory.recallAll())
        // Another community starts with no entry, which shows the memory is kept per community
        // URL.
        currentUrl.value = URI("https://other.example.com/")
        assertEquals(ShouldRemember, memory.get())
        // A null tab list is stored, and read back, as an empty string.
        assertEquals(Remembered(""), memory.remember(null))
        assertEquals(Remembered(""), memory.get())
        memory.forget()
        assertEquals(ShouldRemember, memory.get())
        currentUrl.value = URI(COMMUNITY)
        // COMMUNITY's earlier "[1]" is gone too, so forget clears the entry of every community.
        assertEquals(ShouldRemember, memory.get())
    }

    @Test
    fun navigationMemoryNeedsACurrentUrl() {
        currentUrl.value = null
        // With no current community, nothing is stored and remember returns null.
        assertNull(memory.remember("[1]"))
        assertEquals(ShouldRemember, memory.get())
    }

    @Test
    fun networkCheckIsFreshForADay() {
        var now = Instant.ofEpochMilli(1_000)
        val queries = GlobalServices.database.networkCheckQueries
        val checks = object : UriMemoryManager(queries) {
            // Overriding the clock lets the test move time by exact milliseconds.
            override fun currentTime() = now
        }
        val uri = URI(COMMUNITY)
        assertFalse(checks.check(uri))
        // Checking an unknown URI stores a row for it, NetworkCheck(COMMUNITY, 0, false), and
        // reports false.
        assertEquals(NetworkCheck(COMMUNITY, 0, false), queries.select(COMMUNITY).executeAsOne())
        checks.remember(uri, true)
        now = now.plusMillis(TimeUnit.DAYS.toMillis(1) - 1)
        // The result was remembered at 1,000 ms, so it is still fresh at 86,400,999 ms; one more
        // millisecond makes it a full day old and stale.
        assertTrue(checks.check(uri))
        now = now.plusMillis(1)
        assertFalse(checks.check(uri))
        checks.remember(uri, false)
        assertFalse(checks.check(uri))
        checks.remember(uri, true)
        now = now.minusMillis(1)
        // now is 86,400,999 ms while the record was written at 86,401,000, so a record dated after
        // now counts as stale.
        assertFalse("a record from the future", checks.check(uri))
        assertFalse(checks.check(null))
        checks.forget()
        assertNull(queries.select(COMMUNITY).executeAsOneOrNull())
    }

    @Test
    fun flagsOfTheAppScopeWithAStringAreListed() = runBlocking {
        val id = R.string.featureFlag_tabBadges
        // Only tabBadges is listed, and it defaults to on.
        assertEquals(listOf(FeatureFlag(id, "tabBadges", true)), flags.values.value)
        assertTrue(flags.getValue(id) && flags.value(id).first())
        assertFalse("another scope", flags.getValue(R.string.featureFlag_communityChat))
        flags.setInMemoryValue(id, false)
        // An in-memory value overrides getValue, the value flow and the listed flag alike;
        // clearMemory brings the default back.
        assertFalse(flags.getValue(id) || flags.value(id).first() || flags.values.value[0].isEnabled)
        flags.clearMemory()
        assertTrue(flags.getValue(id) && flags.values.value[0].isEnabled)
    }

    @Test
    fun unknownFlagIdsAndScopes() {
        val unknown = 0x7f7fffff
        assertFalse(flags.getValue(unknown))
        flags.setInMemoryValue(unknown, true)
        val error = assertThrows(IllegalArgumentException::class.java) {
            // Unknown ids read false and take in-memory values without complaint; only binding
            // them throws, and the message names the id in hex after a #.
            GlobalServices.featureFlagsService.bindFeatureFlags(RuntimeEnvironment.getApplication(), listOf(unknown))
        }
        assertTrue(error.message!!.contains("#0x7f7fffff"))
    }
}
