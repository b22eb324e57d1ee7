/*
 * A chart marker whose text and position are refreshed by the chart on each highlight.
 */
package com.lorlavo.aminika.utils

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.lorlavo.aminika.R
import java.text.DecimalFormat

/**
 * The monthly chart's marker: shows the touched entry's value in tvContent, centred above the
 * point.
 */
class MyMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

    private val tvContent: TextView = findViewById(R.id.tvContent)

    override fun refreshContent(e: Entry, highlight: Highlight?) {
        // Grouped with commas and up to two decimals, so 1234.5 shows as "1,234.5" and 2000.0 as
        // "2,000".
        tvContent.text = DecimalFormat("#,###.##").format(e.y)
    }

    override fun getOffset(): MPPointF {
        // Shifting left by half the width and up by the full height puts the marker's bottom
        // centre on the point.
        return MPPointF(-(width / 2f), -height.toFloat())
    }
}
