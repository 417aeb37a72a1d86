/*
 * Holds the current community URL as a state flow that starts null, so readers can watch it
 * change.
 */
package com.obnerex.community.sdk

import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The community the app shows; set from the community URL setting at start.
 */
object CurrentCommunityUrlManager {
    val currentCommunityUrl = MutableStateFlow<URI?>(null)
}
