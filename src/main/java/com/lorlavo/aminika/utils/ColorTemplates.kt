package com.lorlavo.aminika.utils

import android.graphics.Color

/**
 * Slice colours of the dashboard pie, in slice order: "Performing" green, "Not performing" red,
 * then the app's dark blue for any further slice.
 */
class ColorTemplates {

    val LIBERTY_COLORS = intArrayOf(
        Color.rgb(38, 92, 2),
        Color.rgb(175, 26, 26),
        Color.rgb(20, 24, 58)
    )
}
