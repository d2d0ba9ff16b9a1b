package com.peltara.app

import androidx.compose.ui.graphics.Color

/** A coloured marker on the map. */
class MapPin(val lat: Double, val lng: Double, val color: Color)
