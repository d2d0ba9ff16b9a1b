package com.peltara.app

import androidx.compose.ui.graphics.Color

/** A circle of [radiusM] metres around a point on the map. */
class MapCircle(val lat: Double, val lng: Double, val radiusM: Float, val color: Color)
