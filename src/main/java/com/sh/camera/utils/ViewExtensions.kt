package com.sh.camera.utils

import android.view.DisplayCutout
import android.view.View

/**
 * Pads the view to avoid cutouts based on the devices display cutout.
 */
fun View.padWithDisplayCutout() {

    /** Helper method that applies padding from cutout's safe insets */
    fun doPadding(cutout: DisplayCutout) = setPadding(
        cutout.safeInsetLeft,
        cutout.safeInsetTop,
        cutout.safeInsetRight,
        cutout.safeInsetBottom
    )

    // Apply padding using the display cutout designated "safe area"
    rootWindowInsets?.displayCutout?.let { doPadding(it) }

    // Set a listener for window insets
    setOnApplyWindowInsetsListener { _, insets ->
        insets.displayCutout?.let { doPadding(it) }
        // The insets are returned unconsumed, so child views still receive them. This listener
        // replaces any listener set earlier.
        insets
    }
}
