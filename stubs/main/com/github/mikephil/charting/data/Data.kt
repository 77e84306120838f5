// Stand-in for MPAndroidChart (not served here): the chart data that GlucoGuard builds.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    var color = Color.BLUE
    var lineWidth = 1f

    // This chart draws no circles at the points.
    fun setDrawCircles(enabled: Boolean) {}
}

class LineData(val dataSet: LineDataSet)
