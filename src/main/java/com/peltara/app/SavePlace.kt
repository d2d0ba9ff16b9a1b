package com.peltara.app

import android.content.Context
import kotlinx.coroutines.tasks.await

/**
 * Save a meaningful spot for the room, with alerts on, and rebuild this
 * phone's geofences.
 */
suspend fun savePlace(
    code: String,
    uid: String,
    name: String,
    emoji: String,
    la: Double,
    ln: Double,
    r: Int,
    busy: Boolean,
    ctx: Context,
) {
    // Alerts always start true. The await makes a failed write throw before geofences are rebuilt
    // or the message is shown.
    placesRef(code).add(
        mapOf(
            "owner" to uid,
            "name" to name,
            "emoji" to emoji,
            "lat" to la,
            "lng" to ln,
            "radius" to r,
            "alerts" to true,
            "busy" to busy,
        ),
    ).await()
    refreshGeofences(ctx)
    react("$emoji $name saved")
    // If already inside, check the places now instead of waiting to cross the edge.
    if (hasLocation(ctx)) currentLocation(ctx)?.let { checkPlaces(ctx, it) }
}
