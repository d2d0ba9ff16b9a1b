/*
 * Keeps the map's centre and zoom in Compose snapshot state, so composables that read lat, lng or
 * zoom recompose when moveTo or zoomBy changes them.
 */
package com.peltara.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Shared pan/zoom state for the map.
 */
class MapState internal constructor(lat: Double, lng: Double, zoom: Int) {
    var lat by mutableDoubleStateOf(lat)
    var lng by mutableDoubleStateOf(lng)
    var zoom by mutableIntStateOf(zoom)

    /** Re-centre (and optionally re-zoom) the view. */
    fun moveTo(lat: Double, lng: Double, zoom: Int = this.zoom) {
        this.lat = lat; this.lng = lng; this.zoom = zoom
    }

    /**
     * Clamps the sum to 3..19, so zoom 18 with d = 3 becomes 19.
     */
    fun zoomBy(d: Int) { zoom = (zoom + d).coerceIn(3, 19) }
}
