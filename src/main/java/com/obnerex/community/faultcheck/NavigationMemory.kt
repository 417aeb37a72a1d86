/*
 * Caches navigation JSON per community URL, keyed by the current value of a URL state flow and
 * stored through generated database queries. get reads the row for the current URL and returns
 * Remembered with its JSON, or ShouldRemember when there is no URL, no row, no json, or the query
 * throws. remember upserts JSON with a timestamp for the current URL, recallAll lists selectAll
 * results for it, and forget deletes every row. Failures are logged and turned into fallback
 * results, except in forget.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.faultcheck.NavigationMemoryResult.Remembered
import com.obnerex.community.faultcheck.NavigationMemoryResult.ShouldRemember
import com.obnerex.community.globaldata.data.NativeNavigationCacheQueries
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

class NavigationMemory(
    private val navQueries: NativeNavigationCacheQueries,
    private val currentCommunityUrl: StateFlow<URI?> = CurrentCommunityUrlManager.currentCommunityUrl,
    private val logger: Logger = GlobalServices.logger,
) {

    fun get(): NavigationMemoryResult {
        // Grab the current URL or bail
        val url = getCurrentUrlOrNull() ?: run {
            logger.i("The navigation memory can't return JSON because the current URL is null.")
            return ShouldRemember
        }

        // Grab the JSON from the navigation memory or bail
        return try {
            // A missing row and a row whose json is null both fall through to ShouldRemember.
            navQueries.select(url)
                .executeAsOneOrNull()?.json?.let {
                    logger.i("The navigation memory is returning remembered JSON for url: $url")
                    Remembered(it)
                } ?: run {
                logger.i("The navigation memory is empty for url: $url")
                ShouldRemember
            }
        } catch (e: Exception) {
            logger.e("The navigation memory had a problem getting JSON for url: $url", e)
            ShouldRemember
        }
    }

    internal fun recallAll(): List<String> =
        try {
            // With no current URL, an empty string is passed to selectAll; any exception yields an
            // empty list.
            val url = getCurrentUrlOrNull() ?: ""
            navQueries.selectAll(url).executeAsList()
                .map { it.json }
        } catch (e: Exception) {
            logger.e("The navigation memory had a problem recalling all entries.", e)
            emptyList()
        }

    fun remember(json: String?): Remembered? {
        logger.i("The navigation memory has been requested to remember JSON.")
        // Grab the current URL or bail
        val url = getCurrentUrlOrNull() ?: run {
            logger.i("The navigation can't remember JSON because the current URL is null.")
            return null
        }

        // Assign the JSON to the given URL in the memory
        return try {
            // A null input is stored and returned as an empty string, so a Remembered result never
            // carries null.
            val storedJson = json ?: ""
            navQueries.upsert(
                url = url,
                json = storedJson,
                lastUpdated = Instant.now().toEpochMilli(),
            )
            logger.i("The navigation memory has remembered JSON for url: $url")
            Remembered(storedJson)
        } catch (e: Exception) {
            logger.e("The navigation memory had a problem remembering JSON for url: $url", e)
            null
        }
    }

    /**
     * A null URI and one whose string form is empty both count as no URL.
     */
    private fun getCurrentUrlOrNull(): String? = currentCommunityUrl.value?.toString()
        ?.takeIf { it.isNotEmpty() }

    /**
     * Unlike the other methods, exceptions from removeAll are not caught here.
     */
    fun forget() {
        navQueries.removeAll()
        logger.i("The navigation memory has been cleared.")
    }
}
