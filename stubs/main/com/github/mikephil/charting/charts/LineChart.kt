// Stand-in for MPAndroidChart (not served here): a small working line chart with the members GlucoGuard calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import kotlin.math.abs

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val description = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var marker: MarkerView? = null
    var data: LineData? = null
        set(value) {
            field = value
            highlighted = null
            minX = entries.minOfOrNull { it.x } ?: 0f
            maxX = entries.maxOfOrNull { it.x } ?: 0f
        }

    /**
     * Touch starts off here, unlike MPAndroidChart, where charts take touches by default.
     */
    private var touchEnabled = false
    private var highlighted: Entry? = null
    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 10 * density }

    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }
    // This chart neither drags nor zooms.
    fun setDragEnabled(enabled: Boolean) {}
    fun setScaleEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}

    private val entries get() = data?.dataSet?.entries.orEmpty()
    private var minX = 0f
    private var maxX = 0f

    private fun pixelX(x: Float): Float {
        val left = 16 * density
        val span = maxX - minX
        return if (span == 0f) width / 2f else left + (x - minX) / span * (width - 2 * left)
    }

    private fun pixelY(y: Float): Float {
        val top = 8 * density
        val bottom = height - 20 * density
        // Every data set is plotted against axisRight's range here, whereas MPAndroidChart uses
        // the left axis unless a data set is set to the right one.
        return bottom - (y - axisRight.axisMinimum) / (axisRight.axisMaximum - axisRight.axisMinimum) * (bottom - top)
    }

    override fun onDraw(canvas: Canvas) {
        // With no data nothing is drawn, whereas MPAndroidChart prints its no-data text.
        val dataSet = data?.dataSet ?: return
        if (entries.isEmpty()) return
        linePaint.color = dataSet.color
        linePaint.strokeWidth = dataSet.lineWidth * density
        val path = Path()
        entries.forEachIndexed { i, e ->
            if (i == 0) path.moveTo(pixelX(e.x), pixelY(e.y)) else path.lineTo(pixelX(e.x), pixelY(e.y))
        }
        canvas.drawPath(path, linePaint)

        val labels = if (maxX > minX) 4 else 1
        for (i in 0 until labels) {
            val x = if (labels == 1) minX else minX + (maxX - minX) * i / (labels - 1)
            val text = xAxis.valueFormatter?.getFormattedValue(x) ?: x.toString()
            val textWidth = labelPaint.measureText(text)
            val textX = (pixelX(x) - textWidth / 2).coerceIn(0f, width - textWidth)
            canvas.drawText(text, textX, height - 4 * density, labelPaint)
        }

        val marker = marker ?: return
        val e = highlighted ?: return
        val offset = marker.getOffset()
        canvas.save()
        canvas.translate(pixelX(e.x) + offset.x, pixelY(e.y) + offset.y)
        marker.draw(canvas)
        canvas.restore()
    }

    // A tap highlights the entry nearest to it along x and shows the marker there.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) return false
        if (event.action == MotionEvent.ACTION_UP) {
            highlighted = entries.minByOrNull { abs(pixelX(it.x) - event.x) }
            highlighted?.let { marker?.refreshContent(it, Highlight(it.x, it.y)) }
            invalidate()
        }
        return true
    }
}
