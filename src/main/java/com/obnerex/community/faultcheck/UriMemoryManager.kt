/*
 * Records per-URL network check results with a timestamp and decides whether a stored success is
 * still recent. check loads the row for a URL, inserting a placeholder (time 0, unsuccessful)
 * inside a transaction when none exists. It then returns true only for a successful row whose
 * timestamp is within lastCheckBuffer before now and not in the future. remember inserts a new
 * result, and forget clears all rows. currentTime is open so the clock can be replaced.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.globaldata.data.NetworkCheck
import com.obnerex.community.globaldata.data.NetworkCheckQueries
import java.net.URI
import java.time.Instant
import java.util.concurrent.TimeUnit

internal open class UriMemoryManager(
    private val networkQueries: NetworkCheckQueries,
    private val lastCheckBuffer: Long = TimeUnit.DAYS.toMillis(1)
) {
    internal open fun currentTime(): Instant = Instant.now()

    fun check(url: URI?): Boolean {
        if (url == null) return false
        return selectNetworkResult(url).check()
    }

    fun remember(url: URI, successful: Boolean) {
        networkQueries.insert(
            url = url.toString(),
            lastUpdated = currentTime().toEpochMilli(),
            successful = successful,
        )
    }

    fun forget() {
        networkQueries.removeAll()
    }

    private fun selectNetworkResult(url: URI) = url.toString().let { safeUrl: String ->
        networkQueries.select(safeUrl).executeAsOneOrNull() ?: networkQueries.transactionWithResult(noEnclosing = false) {
            networkQueries.insert(
                url = safeUrl,
                lastUpdated = 0,
                successful = false,
            )
            return@transactionWithResult networkQueries.select(safeUrl).executeAsOne()
        }
    }

    private fun NetworkCheck?.check(): Boolean {
        if (this != null && !this.successful) return false
        // Example: lastUpdated 1,000 and buffer 86,400,000 give stalesAt 86,401,000; now
        // 50,000,000 is fresh, now 90,000,000 is stale.
        val lastSuccessfulTimeInMillis = this?.lastUpdated ?: 0
        val now = currentTime()
        val lastSuccessfulTime = Instant.ofEpochMilli(lastSuccessfulTimeInMillis)
        // User may have traveled backwards in time
        val hasTravelledBackInTime = lastSuccessfulTime.isAfter(now)

        val stalesAt = Instant.ofEpochMilli(lastSuccessfulTimeInMillis + lastCheckBuffer)
        val stillFresh = stalesAt.isAfter(now)

        when {
            hasTravelledBackInTime -> GlobalServices.logger.i("NetworkCacheCheck: user has travelled backwards in time, is stale")
            stillFresh      -> GlobalServices.logger.i("NetworkCacheCheck: ${this?.url} is still fresh")
            else            -> GlobalServices.logger.i("NetworkCacheCheck: ${this?.url} is stale")
        }

        // A timestamp after now is stale even though stalesAt is then also after now.
        return stillFresh && !hasTravelledBackInTime
    }
}
