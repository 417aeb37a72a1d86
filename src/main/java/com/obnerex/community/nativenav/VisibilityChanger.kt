/*
 * An object that can be shown or hidden.
 */
package com.obnerex.community.nativenav

interface VisibilityChanger {
    fun show()
    fun hide()
}
