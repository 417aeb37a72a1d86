/*
 * Holds one flag's string resource id, name and enabled state.
 */
package com.obnerex.community.featureflags

import androidx.annotation.StringRes

data class FeatureFlag(
    @StringRes val resId: Int,
    val name: String,
    val isEnabled: Boolean,
)
