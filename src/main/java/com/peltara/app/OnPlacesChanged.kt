package com.peltara.app

import android.content.Context

/**
 * Apply a spot change: rebuild this phone's geofences.
 */
suspend fun onPlacesChanged(ctx: Context) {
    // Only rebuilds geofences; unlike savePlace, it does not check the current location.
    refreshGeofences(ctx)
}
