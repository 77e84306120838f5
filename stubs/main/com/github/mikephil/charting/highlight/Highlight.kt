// Stand-in for MPAndroidChart (not served here): the highlighted point that the marker is shown for.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float)
