package com.peltara.app

import androidx.compose.ui.geometry.Offset

// One ink stroke: its color, width and points.
class DoodleStroke(val color: Int, val width: Float, val points: List<Offset>)
