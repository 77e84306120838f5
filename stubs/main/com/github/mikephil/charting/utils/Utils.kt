// Stand-in for MPAndroidChart (not served here): the colour and point helpers that GlucoGuard calls.
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    fun getHoloBlue() = Color.rgb(51, 181, 229)
}

class MPPointF(val x: Float, val y: Float)
