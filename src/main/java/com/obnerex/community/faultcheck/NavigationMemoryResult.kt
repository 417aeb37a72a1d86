/*
 * The outcome of reading the remembered tab list: its JSON, or ShouldRemember when nothing is
 * stored and UiLoader falls back to the default list and stores it.
 */
package com.obnerex.community.faultcheck

sealed class NavigationMemoryResult {
    data class Remembered(val json: String) : NavigationMemoryResult()
    object ShouldRemember : NavigationMemoryResult()
}
