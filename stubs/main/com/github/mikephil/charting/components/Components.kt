// Stand-in for MPAndroidChart (not served here): the chart's components that GlucoGuard calls.
package com.github.mikephil.charting.components

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

class Description {
    var isEnabled = true
}

open class AxisBase {
    var isEnabled = true
    var valueFormatter: ValueFormatter? = null

    // This chart draws no grid lines.
    fun setDrawGridLines(enabled: Boolean) {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    /**
     * The range is fixed at 0 to 100 until set, while MPAndroidChart works it out from the data.
     */
    var axisMinimum = 0f
    var axisMaximum = 100f
    var granularity = 1f

    // This chart draws no y labels.
    fun setLabelCount(count: Int) {}
}

// A view inflated from a layout that the chart draws above the highlighted entry.
open class MarkerView(context: Context, layoutResource: Int) : FrameLayout(context) {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this)
    }

    // Subclasses set their content first, then call this to measure and lay it out.
    open fun refreshContent(e: Entry?, highlight: Highlight?) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(unspecified, unspecified)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    open fun getOffset() = MPPointF(0f, 0f)
}
